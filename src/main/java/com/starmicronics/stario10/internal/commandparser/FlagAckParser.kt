/*
 * Reads the printer's reply to the flag acknowledgement request. parse scans the received bytes
 * for ESC RS 'B' 'A' plus one status byte and stores two bits of that byte. getSecondFlag and
 * commandOutcome return the stored value. Before any successful parse, they log and throw
 * StarIO10UnknownException.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.DeviceCommands
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.util.BitFlags
import com.starmicronics.stario10.internal.util.ControlChar

internal class FlagAckParser : ResponseParser {
    private var firstFlag: Boolean? = null
    private var secondFlag: Boolean? = null

    /**
     * Built once per instance and returned on every requestCommand read.
     */
    private val commandBytes =
        DeviceCommands.Request.flagAckCommand().toList()

    private fun getFirstFlag(): Boolean {
        return firstFlag ?: run {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage)
            LogHelper.getLogger(this).error { LogHelper.formatMessage(exception) }
            throw exception
        }
    }

    fun getSecondFlag(): Boolean {
        return secondFlag ?: run {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage)
            LogHelper.getLogger(this).error { LogHelper.formatMessage(exception) }
            throw exception
        }
    }

    /**
     * The second flag, read as the connection state.
     */
    val commandOutcome: Boolean
        get() = getSecondFlag()

    override val requestCommand: List<Byte> get() {
        return commandBytes
    }

    private fun setFirstFlag(value: Boolean) {
        firstFlag = value
    }

    private fun setSecondFlag(value: Boolean) {
        secondFlag = value
    }

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        if (length < 5) {
            return ParseResult(ParseStatus.Incomplete)
        }

        // Last start index that leaves room for the 4-byte header and the status byte. For
        // example, length 5 gives last 0, so only index 0 is tried.
        val last = length - 5

        for (head in 0..last) {
            if (
                data[head] == ControlChar.ESC.value &&
                data[head + 1] == ControlChar.RS.value &&
                data[head + 2] == 'B'.code.toByte() &&
                data[head + 3] == 'A'.code.toByte()
            ) {
                // Both flags come from the same status byte after the header.
                setFirstFlag(BitFlags(data[head + 4]).contains(BitFlags.bit1))
                setSecondFlag(BitFlags(data[head + 4]).contains(BitFlags.bit2))

                // The range end is one past the status byte.
                return ParseResult(ParseStatus.Success, Range(head, head + 5))
            }
        }

        // No match is reported as Incomplete, never as Failure, so the caller keeps waiting for
        // more bytes.
        return ParseResult(ParseStatus.Incomplete)
    }
}
