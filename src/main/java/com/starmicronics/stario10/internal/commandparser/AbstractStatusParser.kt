/*
 * Scans received bytes for a four-byte printer status block and decodes it into a
 * StarPrinterStatus. parse tries each start offset through parseAt, which checks the bit pattern
 * of the leading and trailing bytes; parseStatus then maps the flag bits, and the result is kept
 * in a private field. getStatus reads that field, so call it only after parse has returned
 * Success.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.util.BitFlags

internal abstract class AbstractStatusParser : ResponseParser {
    /**
     * Bytes sent to ask for the status reply; declared var, so it can be reassigned.
     */
    override var requestCommand: List<Byte> = listOf(0x33.toByte())

    /**
     * Stays null until parseAt accepts a block; each later success overwrites it.
     */
    private var status: StarPrinterStatus? = null
    private fun setStatus(status: StarPrinterStatus) {
        this.status = status
    }

    /**
     * Logs and throws StarIO10UnknownException when no block has been parsed yet.
     */
    fun getStatus(): StarPrinterStatus {
        val currentStatus = status
        if (currentStatus == null) {
            val exception = StarIO10UnknownException(
                StarIO10ErrorMessage.getUnexpectedStateMessage()
            )
            LogHelper.logger(this).error { LogHelper.describe(exception) }
            throw exception
        }
        return currentStatus
    }

    /**
     * Returns the first result that is not Failure, so stray bytes before a block are skipped:
     * with 0xFF 0x10 0x00 0x00 0x00, offset 0 fails on bit128 and offset 1 succeeds with range 1
     * to 5. When isComplete is true, the result at offset 0 is returned even if it is Failure.
     * Empty input gives Incomplete.
     */
    override fun parse(data: List<Byte>, length: Int): ParseResult {
        for (startIndex in 0 until length) {
            val result = parseAt(data, length, startIndex)
            if (isComplete || result.status != ParseStatus.Failure) {
                return result
            }
        }

        // No status block found in the received data yet
        return ParseResult(
            status = ParseStatus.Incomplete,
        )
    }

    abstract val isComplete: Boolean

    /**
     * Returns Incomplete when bytes run out, Failure when a bit rule breaks, and Success only
     * after all four bytes pass, storing the decoded status as a side effect.
     */
    private fun parseAt(data: List<Byte>, length: Int, startIndex: Int): ParseResult {
        // Leading byte: bit 4 set, bits 0, 1 and 7 clear
        // Trailing bytes: bits 4 and 7 clear

        if (length <= startIndex) {
            return ParseResult(
                status = ParseStatus.Incomplete,
            )
        }

        // Check leading byte first
        val leadingByte = data[startIndex + 0]
        // Failure lets parse move on to the next offset, whereas Incomplete ends the search.
        if (!BitFlags(leadingByte).contains(BitFlags.bit16)) {
            return ParseResult(
                status = ParseStatus.Failure,
            )
        }
        if (BitFlags(leadingByte).contains(BitFlags.bit1)) {
            return ParseResult(
                status = ParseStatus.Failure,
            )
        }
        if (BitFlags(leadingByte).contains(BitFlags.bit2)) {
            return ParseResult(
                status = ParseStatus.Failure,
            )
        }
        if (BitFlags(leadingByte).contains(BitFlags.bit128)) {
            return ParseResult(
                status = ParseStatus.Failure,
            )
        }

        // Guard for data[...]
        if (length < startIndex + 4) {
            return ParseResult(
                status = ParseStatus.Incomplete,
            )
        }

        // Check trailing bytes
        for (offset in 1..3) {
            val trailingByte = data[startIndex + offset]
            if (BitFlags(trailingByte).contains(BitFlags.bit16)) {
                return ParseResult(
                    status = ParseStatus.Failure,
                )
            }
            if (BitFlags(trailingByte).contains(BitFlags.bit128)) {
                return ParseResult(
                    status = ParseStatus.Failure,
                )
            }
        }

        val status = parseStatus(data.subList(startIndex, startIndex + 4))
        // Stored before returning so that getStatus can read it once parse reports Success.
        setStatus(status)
        return ParseResult(
            status = ParseStatus.Success,
            validRange = Range(startIndex, startIndex + 4),
        )
    }

    /**
     * Reads only the first three bytes. Bytes 0 and 1 carry the same three flags at the same bits,
     * with the second copy going into detailInternal. For example, byte 0 of 0x38 gives hasError
     * and coverOpen true and drawerOpenCloseSignal false.
     */
    private fun parseStatus(data: List<Byte>): StarPrinterStatus {
        return StarPrinterStatus().apply {
            drawerOpenCloseSignal = BitFlags(data[0]).contains(BitFlags.bit4)
            hasError = BitFlags(data[0]).contains(BitFlags.bit8)
            coverOpen = BitFlags(data[0]).contains(BitFlags.bit32)
            detailInternal.drawerOpenCloseSignal = BitFlags(data[1]).contains(BitFlags.bit4)
            detailInternal.hasError = BitFlags(data[1]).contains(BitFlags.bit8)
            detailInternal.coverOpen = BitFlags(data[1]).contains(BitFlags.bit32)
            // Both bits must be set
            paperNearEmpty = BitFlags(data[2]).contains(BitFlags.bit1) &&
                    BitFlags(data[2]).contains(BitFlags.bit2)
            // Both bits must be set
            paperEmpty = BitFlags(data[2]).contains(BitFlags.bit4) &&
                    BitFlags(data[2]).contains(BitFlags.bit8)
        }
    }
}
