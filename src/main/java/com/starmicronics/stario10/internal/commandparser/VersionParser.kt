/*
 * Looks for text that starts with "SM-" and ends in LF NULL, lets PrinterProfile.detectModel
 * identify the printer from it and takes whatever follows "Ver" as the version string. Both
 * results go into the inherited printerInfo and version only when the model is known and the
 * version is found. Otherwise the reply is a Failure and nothing is stored.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.command.BufferCommands.FlushCommands
import com.starmicronics.stario10.internal.printerspec.PrinterProfile
import com.starmicronics.stario10.internal.printerspec.detectModel
import com.starmicronics.stario10.internal.util.ControlChar

internal class VersionParser : PrinterInfoHolder() {

    override val requestCommand: List<Byte> = FlushCommands.commandBytes().toList()

    override fun parse(data: List<Byte>, length: Int): ParseResult =
        parseResult(data, length)

    private fun parseResult(data: List<Byte>, length: Int): ParseResult {
        // Five bytes is the shortest reply that can hold "SM-" plus the LF NULL terminator.
        val minimumLengthPrefixBytes = 5
        if (length < minimumLengthPrefixBytes) return ParseResult(ParseStatus.Incomplete)

        var printerStartIndex = 0
        var terminatorEndIndex = 0
        var raw: String? = null
        // バージョン情報を取得
        for (i in 0..length - minimumLengthPrefixBytes) {
            if (
                data[i] == 'S'.code.toByte() &&
                data[i + 1] == 'M'.code.toByte() &&
                data[i + 2] == '-'.code.toByte()
            ) {
                printerStartIndex = i
                for (j in i + 3 until length) {
                    val terminatorStartIndex = j - 1
                    if (
                        data[terminatorStartIndex] == ControlChar.LF.code &&
                        data[j] == ControlChar.NULL.code
                    ) {
                        terminatorEndIndex = j - 2
                        raw = data.slice(printerStartIndex until terminatorStartIndex).toByteArray()
                            .toString(charset = Charsets.US_ASCII)
                        break
                    }
                }
            }
            if (raw != null || i == length - minimumLengthPrefixBytes) break
        }

        raw ?: return ParseResult(ParseStatus.Incomplete)
        val printerInfo = PrinterProfile.detectModel(raw)
        val splitRaw = raw.split(VERSION_TAG)
        // The text must split into exactly two parts, so a reply with no "Ver", or with it twice,
        // fails. Example: "SM-A Ver2.1" at index 0 followed by LF NULL gives version "2.1" and
        // validRange (0, 13), one past the NULL.
        val versionString = if (splitRaw.size == 2) splitRaw[1] else null

        if (printerInfo.model == StarPrinterModel.Unknown || versionString == null)
            return ParseResult(ParseStatus.Failure)

        this.printerInfo = printerInfo
        version = versionString

        return ParseResult(
            ParseStatus.Success,
            validRange = Range(printerStartIndex, terminatorEndIndex + 3)
        )
    }

    companion object {
        private const val VERSION_TAG = "Ver"
    }
}
