/*
 * Decodes a one-byte status reply into a StarPrinterStatus holding paper-empty, cover-open and a
 * combined error flag. Only the first received byte is examined, and it must carry both the bit16
 * and bit32 flags to count as a status byte. A Success always consumes exactly that one byte.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.MiscCommands.StatusReadCommands
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.util.BitFlags

internal class PaperStatusParser : ResponseParser {

    override val requestCommand: List<Byte> = StatusReadCommands.commandBytes().toList()

    private var statusValue: StarPrinterStatus? = null

    /**
     * Reading this before a successful parse logs and throws StarIO10UnknownException. Each
     * success replaces the stored value.
     */
    var status: StarPrinterStatus
        get() {
            return statusValue ?: run {
                val exception = StarIO10UnknownException(
                    message = StarIO10ErrorMessage.unexpectedStateMessage
                )
                LogHelper.logger(this).log { LogHelper.format(exception) }
                throw exception
            }
        }
        private set(value) {
            statusValue = value
        }

    override fun parse(data: List<Byte>, length: Int): ParseResult =
        parseResult(data, length)

    private fun parseResult(data: List<Byte>, length: Int): ParseResult {
        if (length == 0) return ParseResult(ParseStatus.Incomplete)
        // Unlike the scanning parsers, a wrong first byte is a Failure at once rather than a
        // reason to search further on.
        if (!isStatusByte(data[0])) return ParseResult(ParseStatus.Failure)

        status = buildStatus(data[0])

        return ParseResult(
            ParseStatus.Success,
            validRange = Range(0, 1)
        )
    }

    private fun isStatusByte(value: Byte): Boolean =
        BitFlags(value).contains(BitFlags.bit16) && BitFlags(value).contains(BitFlags.bit32)

    private fun buildStatus(
        data: Byte
    ): StarPrinterStatus {
        // Example: a byte with bit16, bit32 and bit2 set gives coverOpen true, paperEmpty false
        // and hasError true.
        val paperEmpty = BitFlags(data).contains(BitFlags.bit1)
        val coverOpen = BitFlags(data).contains(BitFlags.bit2)
        return StarPrinterStatus().apply {
            this.paperEmpty = paperEmpty
            this.coverOpen = coverOpen
            hasError = paperEmpty || coverOpen
        }
    }
}
