/*
 * Finds a reply that starts ESC GS B 2, reads the two-byte little-endian length after it and
 * slices out that many payload bytes. The caller sends requestCommand, passes the received bytes
 * to parse, and may read payload only after a Success. The returned range spans the header, the
 * length field and the payload.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.TicketCommands
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.util.ControlChar
import java.math.BigInteger

internal class LengthPrefixedParser : ResponseParser {

    override val requestCommand: List<Byte> = TicketCommands.commandBytes().toList()

    /**
     * Reading this before any successful parse logs and throws StarIO10UnknownException. Each
     * later successful parse overwrites the previous payload.
     */
    var payload: List<Byte>? = null
        get() {
            if (field == null) {
                val exception = StarIO10UnknownException(
                    message = StarIO10ErrorMessage.unexpectedStateMessage
                )
                LogHelper.logger(this).log { LogHelper.format(exception) }
                throw exception
            }
            return field
        }
        private set

    override fun parse(data: List<Byte>, length: Int): ParseResult =
        parseLengthPrefix(data, length)

    private fun parseLengthPrefix(data: List<Byte>, length: Int): ParseResult {
        // ESC + GS + B + 2 + length(2 bytes) の応答電文
        // 最小6bytes
        val minimumLengthPrefixBytes = 6
        // Six bytes covers the four header bytes plus the length field, so every index read below
        // stays under length.
        if (length < minimumLengthPrefixBytes) return ParseResult(ParseStatus.Incomplete)

        // 応答電文を探す
        for (i in 0..length - minimumLengthPrefixBytes) {
            // Only the first header found is used: if its payload has not fully arrived, the
            // method returns Incomplete without looking further.
            if (
                data[i] == ControlChar.ESC.code &&     // ESC
                data[i + 1] == ControlChar.GS.code &&  // GS
                data[i + 2] == 'B'.code.toByte() &&  // B
                data[i + 3] == '2'.code.toByte()  // 2
            ) { // ここまでで応答電文を判定する
                val lengthPrefixStartIndex = i + 4
                val lengthPrefixEndIndex = lengthPrefixStartIndex + 2
                // The bytes are reversed into big-endian for BigInteger, read as unsigned: 0x10
                // 0x00 gives 16 and 0x00 0x80 gives 32768.
                val payloadLength = BigInteger(
                    1,
                    data.slice(
                        lengthPrefixStartIndex until lengthPrefixEndIndex
                    ).toByteArray().reversedArray()  // completely little endian
                ).toInt()
                // Example: ESC GS B 2 0x03 0x00 at index 0 gives length 3 and payload bytes 6 to
                // 8. The result is Incomplete until length reaches 9, then validRange is (0, 9). A
                // zero length gives an empty payload and range (i, i + 6).
                val payloadEndIndex = lengthPrefixEndIndex + payloadLength

                if (length < payloadEndIndex) return ParseResult(ParseStatus.Incomplete)

                payload = data.slice(lengthPrefixEndIndex until payloadEndIndex)
                return ParseResult(
                    ParseStatus.Success,
                    validRange = Range(i, payloadEndIndex)
                )
            }
        }
        return ParseResult(ParseStatus.Incomplete)
    }
}
