/*
 * Builds a configuration request from the given setting string and decodes the printer's reply to
 * it. The caller sends requestCommand and then passes received bytes to parse. After a Success,
 * enabled and statusCode hold the decoded values; until then they stay false and 0xFF.
 */
package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.internal.command.configuration.ConfigurationCommands
import com.starmicronics.stario10.internal.util.ControlChar
import com.starmicronics.stario10.internal.util.ObjectDumper

internal class ConfigParser(starConfig: String): ResponseParser {

    private val configBytes: List<Byte> = ConfigurationCommands.createCommand(starConfig)

    override val requestCommand: List<Byte>
        get() = configBytes

    var enabled: Boolean = false
        private set

    val isEnabled: Boolean
        get() = enabled

    var statusCode: Int = 0xFF
        private set

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        // A configuration response is: ESC GS 29 23, a 4-byte payload length, then the payload.
        var start: Int
        var end: Int
        // Scanning stops 8 bytes before the end so the header and length field always fit; e.g. a
        // match at i = 3 gives start 11, and a payload length of 5 then needs length of at least
        // 16.
        for (i in 0..length - 8) {
            if (
                data[i] != ControlChar.ESC.value ||
                data[i + 1] != ControlChar.GS.value ||
                data[i + 2] != 0x29.toByte() ||
                data[i + 3] != 0x23.toByte()
            ) continue

            // payload = [reply, enabled flag, status code, ...]
            start = i + 8
            val payloadLength = ObjectDumper.bytesToInt(data.subList(i + 4, start))
            if (payloadLength < 0) return ParseResult(ParseStatus.Failure)
            if (length - start < payloadLength) return ParseResult(ParseStatus.Incomplete)
            end = start + payloadLength

            val payload = data.subList(start, end)
            // Three payload bytes are read below, so a payload shorter than that is rejected, as
            // is a wrong reply byte.
            if (payloadLength <= 2 || payload[0] != 0x30.toByte()) {
                return ParseResult(ParseStatus.Failure)
            }

            // A zero flag byte means enabled.
            enabled = payload[1] == 0x00.toByte()
            // toInt sign-extends, so status bytes 0x80 and above come out negative.
            statusCode = payload[2].toInt()
            return ParseResult(ParseStatus.Success)
        }
        return ParseResult(ParseStatus.Incomplete)
    }
}
