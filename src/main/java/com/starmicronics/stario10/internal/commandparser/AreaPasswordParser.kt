/*
 * Parses the printer's reply to a configuration-area request for the given area and password, and
 * keeps the returned bytes as a UTF-8 string. parse finds a four-byte header ending in the area
 * code, reads a length from the next four bytes and waits until the whole reply has arrived. It
 * then checks a result byte before decoding the payload, which password exposes.
 */
package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.internal.command.ConfigArea
import com.starmicronics.stario10.internal.command.ConfigAreaCommands
import com.starmicronics.stario10.internal.util.ControlChar
import com.starmicronics.stario10.internal.util.ObjectDumper

internal class AreaPasswordParser(private val area: ConfigArea, password: String?): ResponseParser {

    override val requestCommand = ConfigAreaCommands.AreaRequest.create(area, password)

    /**
     * Stays empty until a parse returns Success.
     */
    var payload: String = ""
        private set

    val password: String
        get() = payload

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        val minimumMessageLength: Int = 8

        if (length < minimumMessageLength) {
            return ParseResult(ParseStatus.Incomplete)
        }

        val end: Int = length - minimumMessageLength

        if (end < 0) {
            return ParseResult(ParseStatus.Incomplete)
        }

        val range = (0..end)
        // The scan stops at length - 8, so the header reads and the four length bytes after a
        // match stay inside the first length bytes.
        val responseHeaderIndex = range.indexOfFirst {
            data[it] == ControlChar.ESC.value
                    && data[it + 1] == ControlChar.GS.value
                    && data[it + 2] == 41.toByte()
                    && data[it + 3] == area.code
        }

        if (responseHeaderIndex == -1) {
            return ParseResult(ParseStatus.Incomplete)
        }

        // Four length bytes follow the header, then a result byte and the payload
        val payloadLength = ObjectDumper.bytesToInt(data.subList(responseHeaderIndex + 4, responseHeaderIndex + 8))
        // Example: a header at 2 and a length value of 5 give 15, so the result byte is at 10 and
        // the payload is bytes 11 to 14; the length counts the result byte.
        val fullResponseLength = 8 + payloadLength + responseHeaderIndex

        if (length < fullResponseLength) {
            return ParseResult(ParseStatus.Incomplete)
        }

        // Any result byte other than 49 ends parsing with Failure, and payload keeps its earlier
        // value.
        if (data.subList(responseHeaderIndex + 8, responseHeaderIndex + 9)[0] != 49.toByte()) {
            return ParseResult(ParseStatus.Failure)
        }

        payload = data.subList(responseHeaderIndex + 9, fullResponseLength).toByteArray().toString(Charsets.UTF_8)
        return ParseResult(ParseStatus.Success)
    }
}
