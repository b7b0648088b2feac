/*
 * Requests the printer's information text and turns its comma-separated key=value items into a map
 * from DeviceInfoType to formatted strings. parse finds the framed response in the received bytes,
 * decodes its text as ASCII, keeps only items whose prefix is in typeByKey, and stores the result
 * in addressesByType. getAddress reads that map, so it must only be called after parse has
 * returned Success; before that it logs and throws. The returned range tells the caller which
 * bytes the response occupied.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.PrinterInfoCommands
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.util.ControlChar
import com.starmicronics.stario10.internal.util.MacAddressValidator
import com.starmicronics.stario10.internal.util.TextUtils

internal class DeviceInfoParser : ResponseParser {

    private val prefixBytes: List<Byte> = PrinterInfoCommands.bytes().toList()

    override val requestCommand: List<Byte>
        get() = prefixBytes

    /**
     * Null until a response has been parsed; types absent from the response are absent from the
     * map.
     */
    private var addressesByType: Map<DeviceInfoType, String?>? = null

    /**
     * Returns null both when the type was missing from the response and when formatByType rejected
     * its value.
     */
    fun getAddress(type: DeviceInfoType): String? {
        val addresses = addressesByType ?: run {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.getUnexpectedStateMessage())
            LogHelper.getLogger(this).error { LogHelper.getStackTraceString(exception) }
            throw exception
        }
        return if (addresses.containsKey(type)) {
            addresses[type]
        } else {
            null
        }
    }

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        // An options response is: ESC GS 29 49 01 00 31 <text> LF NUL
        // The returned range covers the whole response in the original stream.
        val minimumPrologueLength = 7
        val minimumEpilogueLength = 2
        val minimumOptionLength = minimumPrologueLength + minimumEpilogueLength
        // Nine bytes is the smallest complete response: the seven-byte prologue plus LF NUL around
        // empty text.
        if (length < minimumOptionLength) return ParseResult(ParseStatus.Incomplete)

        val escape: Byte = ControlChar.ESC.value
        val gs: Byte = ControlChar.GS.value
        var offset: Int = 0
        var responseText: String? = null
        val maxStartPosition = length - minimumOptionLength
        for (i in 0..maxStartPosition) {
            if (
                data[i] != escape ||
                data[i + 1] != gs ||
                data[i + 2] != 0x29.toByte() ||
                data[i + 3] != 0x49.toByte() ||
                data[i + 4] != 0x01.toByte() ||
                data[i + 5] != 0x00.toByte() ||
                data[i + 6] != 0x31.toByte()
            ) {
                // An options response starts with: ESC GS 29 49 01 00 31
                // and is terminated by LF NUL.
                continue
            }

            val textStart = i + minimumPrologueLength
            // Looks for the first LF NUL after the prologue; the text runs from the prologue end
            // up to, not including, the LF.
            for (j in textStart until length) {
                if (data[j - 1] != ControlChar.LF.value || data[j] != ControlChar.NULL.value) {
                    continue
                }
                val textEnd = j - 1
                responseText = data.toByteArray()
                    .copyOfRange(textStart, textEnd)
                    .toString(Charsets.US_ASCII)
                offset = i
                break
            }

            // A header with no terminator yet does not end the search; later headers are still
            // tried, and if none completes the result is Incomplete.
            if (responseText != null) break
        }

        if (responseText == null) return ParseResult(ParseStatus.Incomplete)

        // When two items map to the same type, toMap keeps the later one.
        addressesByType = responseText
            .split(',')
            // Items without a known key are skipped.
            .mapNotNull { item ->
                typeByKey.entries
                    .firstNotNullOfOrNull { (prefix, type) ->
                        if (item.startsWith(prefix)) {
                            val value = item.substring(prefix.length)
                            type to formatByType(type, value)
                        } else {
                            null
                        }
                    }
            }
            .toMap()

        val start = offset
        // End is the index just past the terminating LF NUL
        val end = offset + minimumPrologueLength + responseText.length + minimumEpilogueLength
        return ParseResult(ParseStatus.Success, Range(start, end))
    }

    companion object {

        private val typeByKey = mapOf(
            "BtAdS=" to DeviceInfoType.BluetoothAddress,
            "LaNmA=" to DeviceInfoType.MacAddress,
            "WLanMac=" to DeviceInfoType.WLANMacAddress,
            "UsSrN=" to DeviceInfoType.UsbSerialNumber,
            "PrSrN=" to DeviceInfoType.ProductSerialNumber,
        )

        /**
         * The three MAC-type values are validated and normalized, with an invalid one stored as
         * null; serial numbers pass through unchanged.
         */
        private fun formatByType(type: DeviceInfoType, value: String): String? {
            return when (type) {
                DeviceInfoType.BluetoothAddress ->
                    if (MacAddressValidator.isValid(value)) TextUtils.normalizeMacAddress(value) else null
                DeviceInfoType.MacAddress ->
                    if (MacAddressValidator.isValid(value)) TextUtils.normalizeMacAddress(value) else null
                DeviceInfoType.WLANMacAddress ->
                    if (MacAddressValidator.isValid(value)) TextUtils.normalizeMacAddress(value) else null
                else ->
                    value
            }
        }
    }
}
