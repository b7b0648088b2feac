/*
 * Finds a reply made of the header ESC '#' '*' ',' followed by a model string ending in LF NUL,
 * and extracts the printer model and version from it. parse takes the first header whose string is
 * terminated, maps the string to a model with PrinterProfile.detectModel, then cuts out a version.
 * On success it stores both in the inherited printerInfo and version fields.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.command.BufferCommands
import com.starmicronics.stario10.internal.printerspec.PrinterProfile
import com.starmicronics.stario10.internal.printerspec.detectModel
import com.starmicronics.stario10.internal.util.ControlChar

internal class StarPrinterPrefixParser : PrinterInfoHolder() {
    private val prefixBytes = BufferCommands.ClearCommands.bytes.toList()

    override val requestCommand: List<Byte>
        get() = prefixBytes

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        var endIndex = 0

        // The shortest reply is the 4-byte header followed by [LF, NUL]
        if (length < 6) {
            return ParseResult(ParseStatus.Incomplete)
        }

        // Search for the first header that is followed by a terminated model string
        var printerModelString: String? = null
        var startingEscapeByteIndex = 0
        // The upper bound keeps the four header bytes plus LF and NUL inside the data. Trace: ESC
        // # * , 'A' 'B' LF NUL has length 8. At i = 0 the header matches, LF is found at index 6,
        // the model string is "AB" and the range is 0 to 8.
        loop@for (i in 0..(length - 3 - 3)) {
            // [ESC, '#', '*', ',']
            if (data[i + 0] != ControlChar.ESC.value) continue@loop
            if (data[i + 1] != '#'.code.toByte()) continue@loop
            if (data[i + 2] != '*'.code.toByte()) continue@loop
            if (data[i + 3] != ','.code.toByte()) continue@loop
            startingEscapeByteIndex = i
            val startFrom = i + 4

            // The first LF NUL pair after the header ends the string; if there is none, the outer
            // loop tries the next header.
            for (endingEscapeByteIndex in startFrom until length) {
                // [LF, NUL]
                val firstControlIndex = endingEscapeByteIndex - 1
                val matches =
                    data[firstControlIndex + 0] == ControlChar.LF.value &&
                            data[firstControlIndex + 1] == ControlChar.NULL.value
                if (matches) {
                    // Index of the last model character, used below for the range end.
                    endIndex = firstControlIndex - 1
                    val bytes = data.toByteArray().copyOfRange(startFrom, firstControlIndex)
                    printerModelString = String(bytes, Charsets.US_ASCII)
                    break
                }
            }
            if (printerModelString != null) {
                break
            }
        }

        if (printerModelString == null) {
            return ParseResult(ParseStatus.Incomplete)
        }

        val detectedPrinterModel = PrinterProfile.detectModel(
            printerModelString = printerModelString,
        )

        val versionString: String? = if (detectedPrinterModel.model == StarPrinterModel.SP700) {
            // Drop the two leading characters and an optional "J1", "T1" or "KR" prefix
            var trimmed = printerModelString.substring(2)
            if (trimmed.startsWith("J1") || trimmed.startsWith("T1") || trimmed.startsWith("KR")) {
                trimmed = trimmed.substring(2)
            }
            trimmed
        } else {
            // Exactly one "Ver" is required: "XYZ Ver1.0" gives "1.0", while no marker or two
            // markers give null and thus Failure.
            val parts = printerModelString.split(versionMarker)
            if (parts.size == 2) parts[1] else null
        }

        // On Failure the holder fields keep their earlier values.
        if (detectedPrinterModel.model == StarPrinterModel.Unknown || versionString == null) {
            return ParseResult(ParseStatus.Failure)
        }

        printerInfo = detectedPrinterModel
        version = versionString
        // The range runs from the ESC byte to just past the NUL byte
        return ParseResult(
            status = ParseStatus.Success,
            validRange = Range(startingEscapeByteIndex, endIndex + 3),
        )
    }

    companion object {
        private const val versionMarker = "Ver"
    }

}
