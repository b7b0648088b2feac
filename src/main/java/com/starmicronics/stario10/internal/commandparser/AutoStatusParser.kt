/*
 * Requests and decodes the printer's four automatic status bytes into a StarPrinterStatus.
 * requestCommand sends a mode command, then one auto-status command per entry of parameterOrder.
 * parse reads response byte i as the answer to parameterOrder[i], validates it and folds its bits
 * into a single status object. statusValue can be read only after at least one byte has been
 * applied.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.MiscCommands
import com.starmicronics.stario10.internal.command.PrintModeCommands
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.util.BitFlags

internal class AutoStatusParser: ResponseParser {
    /**
     * Kept across parse calls: later parses write into this same object instead of making a new
     * one.
     */
    private var status: StarPrinterStatus? = null

    /**
     * Throws StarIO10UnknownException, and logs it, while no byte has yet been applied.
     */
    var statusValue: StarPrinterStatus
        get() = status ?: throw StarIO10UnknownException(StarIO10ErrorMessage.getUnexpectedStateMessage()).also { exception -> LogHelper.getLogger(this).warning { LogHelper.toLogMessage(exception) } }
        private set(value) {
            status = value
        }

    override val requestCommand: List<Byte>
        get() = ArrayList<Byte>(PrintModeCommands.ModeCommands.command.toList()).apply {
            parameterOrder.forEach {
                addAll(MiscCommands.AutoStatusCommands.getAutoStatusCommand(it).toList())
            }
        }

    /**
     * The bytes are read from index 0 with no header search, so callers must pass data that starts
     * at the first status byte.
     */
    override fun parse(data: List<Byte>, length: Int): ParseResult {
        if (length == 0) {
            return ParseResult(ParseStatus.Incomplete)
        }

        // Bytes are applied one at a time, so an Incomplete or Failure result can leave status
        // holding the fields of the bytes before it. For example, with length 2, N1 and N2 are
        // applied and then Incomplete is returned.
        parameterOrder.forEachIndexed { index, autoStatusCount ->
            if (length - 1 < index) {
                return ParseResult(ParseStatus.Incomplete)
            }

            if (isValid(data[index])) {
                statusValue = applyParameter(status ?: StarPrinterStatus(), autoStatusCount, data[index])
            } else {
                return ParseResult(ParseStatus.Failure)
            }
        }

        // The bounds cover exactly the four status bytes, at positions 0 to 3.
        return ParseResult(ParseStatus.Success, Range(0, parameterOrder.size))
    }

    /**
     * Mutates and returns the passed object. N2 and N3 both write unrecoverableError, so because
     * N3 is applied later its bit 32 decides the final value.
     */
    private fun applyParameter(status: StarPrinterStatus, nParameter: MiscCommands.AutoStatusCommands.AutoStatusCount, data: Byte): StarPrinterStatus {
        when (nParameter) {
            MiscCommands.AutoStatusCommands.AutoStatusCount.N1 -> {
                status.drawerOpenCloseSignal = BitFlags(data).contains(BitFlags.Companion.bit4)
                status.hasError = BitFlags(data).contains(BitFlags.Companion.bit8)
            }
            MiscCommands.AutoStatusCommands.AutoStatusCount.N2 -> {
                status.coverOpen = BitFlags(data).contains(BitFlags.Companion.bit4)
                status.detailInternal.unrecoverableError = BitFlags(data).contains(BitFlags.Companion.bit64)
            }
            MiscCommands.AutoStatusCommands.AutoStatusCount.N3 -> {
                status.detailInternal.paperSeparatorError = BitFlags(data).contains(BitFlags.Companion.bit4)
                status.detailInternal.cutterError = BitFlags(data).contains(BitFlags.Companion.bit8)
                status.detailInternal.unrecoverableError = BitFlags(data).contains(BitFlags.Companion.bit32)
            }
            MiscCommands.AutoStatusCommands.AutoStatusCount.N4 -> {
                status.paperNearEmpty = BitFlags(data).contains(BitFlags.Companion.bit8)
                status.paperEmpty = BitFlags(data).contains(BitFlags.Companion.bit64)
            }
            else -> {}
        }

        return status
    }

    companion object {
        /**
         * Fixes both the command order and the meaning of each response position.
         */
        private val parameterOrder = listOf(
            MiscCommands.AutoStatusCommands.AutoStatusCount.N1,
            MiscCommands.AutoStatusCommands.AutoStatusCount.N2,
            MiscCommands.AutoStatusCommands.AutoStatusCount.N3,
            MiscCommands.AutoStatusCommands.AutoStatusCount.N4
        )

        // A status byte has bit 0 and bit 7 cleared and bit 4 set.
        fun isValid(data: Byte): Boolean {
            return !data.let { BitFlags(it).contains(BitFlags.Companion.bit1) } && data.let { BitFlags(it).contains(BitFlags.Companion.bit16) } && !data.let { BitFlags(it).contains(BitFlags.Companion.bit128) }
        }

        /**
         * A header byte is accepted by exactly the same test as any status byte.
         */
        fun isHeaderByte(data: Byte): Boolean = isValid(data)
    }
}
