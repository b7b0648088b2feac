/*
 * Requests the printer's sequence counter and extracts it from the reply. parse scans for an
 * eight-byte frame with fixed bytes around a single counter byte. It stores that byte as an Int
 * and returns the frame's bounds, which lets StatusReader cut such frames out of a mixed buffer.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.SettingsCommands
import com.starmicronics.stario10.internal.extension.toIntValue
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.util.ControlChar

internal class SequenceNumberParser: ResponseParser {
    /**
     * Readable as null before the first successful parse; sequenceNumberValue throws instead.
     */
    var sequenceNumber: Int? = null
        private set

    var sequenceNumberValue: Int
        get() = sequenceNumber ?: throw StarIO10UnknownException(StarIO10ErrorMessage.getUnexpectedStateMessage()).also { exception -> LogHelper.getLogger(this).warning { LogHelper.toLogMessage(exception) } }
        private set(value) {
            sequenceNumber = value
        }

    private val prefixBytes = SettingsCommands.EtbCounter.requestBytes().toList()

    override val requestCommand: List<Byte>
        get() = prefixBytes

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        val minimumSequenceNumberLength: Int = 8

        if (length < minimumSequenceNumberLength) {
            return ParseResult(ParseStatus.Incomplete)
        }

        val end: Int = length - minimumSequenceNumberLength

        if (end < 0) {
            return ParseResult(ParseStatus.Incomplete)
        }

        // Response layout: ESC GS ETX (0|1) 0 0 <counter> NUL
        val range = (0..end)
        // Byte it + 6 is not tested because it carries the counter. The last start is length - 8,
        // so it + 7 stays in range.
        val etbIndex = range.indexOfFirst {
            data[it] == ControlChar.ESC.value
                    && data[it + 1] == ControlChar.GS.value
                    && data[it + 2] == ControlChar.ETX.value
                    && (data[it + 3] == 0.toByte() || data[it + 3] == 1.toByte())
                    && data[it + 4] == 0.toByte()
                    && data[it + 5] == 0.toByte()
                    && data[it + 7] == ControlChar.NULL.value
        }

        if (etbIndex == -1) {
            return ParseResult(ParseStatus.Incomplete)
        }

        // Only a single byte is read, so the counter never spans more than one byte of the frame.
        sequenceNumberValue = data[etbIndex + 6].toIntValue()
        // Example: a frame at index 4 gives Range(4, 12).
        return ParseResult(ParseStatus.Success, Range(etbIndex, etbIndex + minimumSequenceNumberLength))
    }
}
