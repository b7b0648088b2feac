/*
 * Builds a spool-job submission at construction and parses the printer's reply to it. parse scans
 * the buffer for the same ESC GS 41 32 header and waits until the whole length-prefixed payload
 * has arrived. It then stores the retry flag, status and page count. status and pageCount throw
 * StarIO10UnknownException until a parse has succeeded, so read them only after Success.
 */
package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.SpoolJobCommands
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.spooler.SpoolJobAdditionalInfo
import com.starmicronics.stario10.internal.util.ControlChar
import com.starmicronics.stario10.internal.util.ObjectDumper

internal class CommandResponseParser(data: List<Byte>, starSpoolJobSettings: StarSpoolJobSettings, additionalInfo: SpoolJobAdditionalInfo) : ResponseParser {
    override var requestCommand: List<Byte> = SpoolJobCommands.Encoder.buildSpoolJob(data, starSpoolJobSettings, additionalInfo)

    var retryEnabled: Boolean = false
        private set

    val isRetryEnabled: Boolean
        get() = retryEnabled

    private var statusValue: Int? = null

    var status: Int
        get() {
            val value = statusValue
            if (value == null) {
                val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage)
                LogHelper.formatter.loggerFor(this).log { LogHelper.formatter.format(exception) }
                throw exception
            }

            return value
        }
        private set(value) {
            statusValue = value
        }

    private var pageCountValue: Int? = null

    var pageCount: Int
        get() {
            val value = pageCountValue
            if (value == null) {
                val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage)
                LogHelper.formatter.loggerFor(this).log { LogHelper.formatter.format(exception) }
                throw exception
            }

            return value
        }
        private set(value) {
            pageCountValue = value
        }

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        // Eight bytes is the minimum for a header plus its length field.
        if (length < 8) {
            return ParseResult(ParseStatus.Incomplete, null)
        }

        var index = 0
        // Each offset is tried as a header start, and bytes before a match are skipped; a buffer
        // with no header stays Incomplete rather than Failure.
        while (length >= index + 4) {
            val commandCodeData = data.subList(index, index + 4)
            if ((commandCodeData[0] == ControlChar.ESC.code) && (commandCodeData[1] == ControlChar.GS.code) && (commandCodeData[2] == 41.toByte()) && (commandCodeData[3] == 32.toByte())) {
                if (length < index + 8) {
                    return ParseResult(ParseStatus.Incomplete, null)
                }

                // The four bytes after the header hold the payload length, decoded by
                // ObjectDumper.bytesToInt.
                val dataLengthData = data.subList(index + 4, index + 8)

                val dataLength = ObjectDumper.bytesToInt(dataLengthData)
                if (length < index + dataLength + 8) {
                    return ParseResult(ParseStatus.Incomplete, null)
                }

                val parsedData = data.subList(index + 8, index + 8 + dataLength)

                // The payload must start with 48 and hold at least five bytes; an empty payload
                // fails on this first check.
                if (parsedData.firstOrNull() != 48.toByte()) {
                    return ParseResult(ParseStatus.Failure, null)
                }

                if (dataLength < 5) {
                    return ParseResult(ParseStatus.Failure, null)
                }

                // Zero in byte 3 means retry is enabled, and any other value means it is disabled.
                retryEnabled = parsedData[3] == 0.toByte()

                status = parsedData[4].toInt()

                // Bytes 1 and 2 are read unsigned, low first: payload 48, 1, 0, 0, 5 gives
                // pageCount 1, retry enabled and status 5.
                val lowPageCount = parsedData[1].toUByte().toInt()
                val highPageCount = parsedData[2].toUByte().toInt()
                pageCount = lowPageCount + (highPageCount * 256)

                return ParseResult(ParseStatus.Success, null)
            }

            index += 1;
        }

        return ParseResult(ParseStatus.Incomplete, null)
    }
}
