/*
 * Sends a mode query and reads two flags from the printer's reply. parse looks for a four-byte
 * response header, then takes the enabled and active flags from bits of the single byte that
 * follows. It reports the matched bounds so a caller can drop those five bytes. activeFlagValue
 * and commandOutcome throw until a parse has succeeded.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.TicketCommands
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.util.BitFlags
import com.starmicronics.stario10.internal.util.ControlChar

internal class ModeFlagsParser: ResponseParser {
    /**
     * Both flags stay null until a successful parse, which the getters below rely on to detect
     * reads that come too early.
     */
    private var enabledFlag: Boolean? = null
    private var activeFlag: Boolean? = null

    private var enabledFlagValue: Boolean
        get() = enabledFlag ?: throw StarIO10UnknownException(StarIO10ErrorMessage.getUnexpectedStateMessage()).also { exception -> LogHelper.getLogger(this).warning { LogHelper.toLogMessage(exception) } }
        set(value) {
            enabledFlag = value
        }

    var activeFlagValue: Boolean
        get() = activeFlag ?: throw StarIO10UnknownException(StarIO10ErrorMessage.getUnexpectedStateMessage()).also { exception -> LogHelper.getLogger(this).warning { LogHelper.toLogMessage(exception) } }
        private set(value) {
            activeFlag = value
        }

    /**
     * Mirrors the active flag, so it throws under the same conditions.
     */
    val commandOutcome: Boolean
        get() = activeFlagValue

    /**
     * Built once at construction and returned unchanged on every access.
     */
    private val prefixBytes = TicketCommands.ModeQuery.queryBytes().toList()

    override val requestCommand: List<Byte>
        get() = prefixBytes

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        // Four header bytes plus one flag byte.
        val minimumMessageLength: Int = 5

        if (length < minimumMessageLength) {
            return ParseResult(ParseStatus.Incomplete)
        }

        val end: Int = length - minimumMessageLength

        if (end < 0) {
            return ParseResult(ParseStatus.Incomplete)
        }

        val range = (0..end)
        // Keeping the last start at length - 5 leaves room for the flag byte at it + 4.
        val responseHeaderIndex = range.indexOfFirst {
            data[it] == ControlChar.ESC.value
                    && data[it + 1] == ControlChar.RS.value
                    && data[it + 2] == 66.toByte()
                    && data[it + 3] == 49.toByte()
        }

        if (responseHeaderIndex == -1) {
            return ParseResult(ParseStatus.Incomplete)
        }

        // Both flags come from the same byte: bit1 gives enabled and bit2 gives active.
        enabledFlagValue = BitFlags(data[responseHeaderIndex + 4]).contains(BitFlags.bit1)
        activeFlagValue = BitFlags(data[responseHeaderIndex + 4]).contains(BitFlags.bit2)
        // Example: a header found at 3 gives Range(3, 8), which covers the header and the flag
        // byte.
        return ParseResult(ParseStatus.Success, Range(responseHeaderIndex, responseHeaderIndex + minimumMessageLength))
    }
}
