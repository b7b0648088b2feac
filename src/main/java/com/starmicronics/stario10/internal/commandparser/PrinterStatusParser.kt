/*
 * Sends the status request from StatusBackCommands and decodes the one-byte reply into a
 * StarPrinterStatus. parse validates the first byte with isValidByte, and on success parseStatus
 * maps its flags. The result is kept in status, whose getter throws StarIO10UnknownException until
 * a parse has succeeded. A later failed parse leaves the earlier status in place.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.MiscCommands.StatusBackCommands
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.util.BitFlags

internal class PrinterStatusParser(): ResponseParser {
    override val requestCommand: List<Byte> = StatusBackCommands.StatusRequest.build().toList()

    var status: StarPrinterStatus? = null
        get() {
            val value = field
            if (value == null) {
                val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage)
                LogHelper.formatter.loggerFor(this).log { LogHelper.formatter.format(exception) }
                throw exception
            }

            return value
        }
        private set

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        if (length == 0) {
            return ParseResult(ParseStatus.Incomplete, null)
        }

        // Only data[0] is examined, and any further bytes in the buffer are ignored.
        val isValid = isValidByte(data[0])
        if (!isValid) {
            return ParseResult(ParseStatus.Failure, null)
        }

        status = parseStatus(data[0])
        // Unlike the other parsers here, success reports Range(0, 1) instead of null.
        return ParseResult(ParseStatus.Success, Range<Int>(0, 1))
    }

    /**
     * A byte is valid only when flag bit1 is clear and flag bit16 is set.
     */
    private fun isValidByte(value: Byte): Boolean {
        val bit1 = BitFlags(value)
        val isBit1Set = bit1.contains(BitFlags.bit1)
        if (isBit1Set) {
            return false
        }

        val bit16 = BitFlags(value)
        val isBit16Set = bit16.contains(BitFlags.bit16)
        return isBit16Set
    }

    private fun parseStatus(data: Byte): StarPrinterStatus {
        val status = StarPrinterStatus()

        val offlineBitFlags = BitFlags(data)
        val isOffline = offlineBitFlags.contains(BitFlags.bit2)

        val paperNearEmptyBitFlags = BitFlags(data)
        // Either bit4 or bit32 marks paper as near empty.
        val isPaperNearEmpty = paperNearEmptyBitFlags.contains(BitFlags.bit4) ||
                paperNearEmptyBitFlags.contains(BitFlags.bit32)

        val paperEmptyBitFlags = BitFlags(data)
        val isPaperEmpty = paperEmptyBitFlags.contains(BitFlags.bit8)

        val isCoverOpenBitFlags = BitFlags(data)
        val isCoverOpen = isCoverOpenBitFlags.contains(BitFlags.bit64)

        val cashDrawerOpenCloseSignalBitFlags = BitFlags(data)
        val cashDrawerOpenCloseSignal = cashDrawerOpenCloseSignalBitFlags.contains(BitFlags.bit128)

        status.detailInternal.offline = isOffline
        status.paperNearEmpty = isPaperNearEmpty
        status.paperEmpty = isPaperEmpty
        status.detailInternal.coverOpen = isCoverOpen
        status.drawerOpenCloseSignal = cashDrawerOpenCloseSignal

        // Near-empty paper and the drawer signal are reported but do not count as errors; a byte
        // with bit16 and bit8 set is valid and gives paperEmpty and hasError true.
        status.hasError = isOffline || isPaperEmpty || isCoverOpen
        return status
    }
}
