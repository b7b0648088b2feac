/*
 * Decodes a printer status reply, a frame of bit-packed bytes, into a StarPrinterStatus and an
 * optional payload, for subclasses that supply requestCommand and isComplete. The public parse
 * tries each start index in turn. The private parse checks the header byte and decodes the frame
 * length from it, then waits until that many bytes have arrived. It reads an extended block when
 * the second byte asks for one, and hands the frame to decodeStatus. Results are kept in
 * statusValue and payloadValue, so the status and payload getters may be read only after a parse
 * returns Success.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.DrawerOpenedMethod
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.util.BitFlags
import java.math.BigInteger

@Suppress("detekt:CyclomaticComplexMethod")
internal abstract class StatusParser(private val emulation: StarPrinterEmulation) : ResponseParser {
    /**
     * Logs and throws StarIO10UnknownException while no parse has succeeded on this instance.
     */
    val status: StarPrinterStatus
        get() {
            this.statusValue?.also {
                return it
            } ?: run {
                val statusException = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage)
                LogHelper.formatter.tagFor(this).log { LogHelper.formatter.format(statusException) }

                throw statusException
            }
        }

    /**
     * Same contract as status: it can be read only after a Success, and it is an empty list when
     * no payload was found.
     */
    val payload: List<Byte>
        get() {
            this.payloadValue?.also {
                return it
            } ?: run {
                val statusException = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage)
                LogHelper.formatter.tagFor(this).log { LogHelper.formatter.format(statusException) }

                throw statusException
            }
        }

    override var requestCommand: List<Byte> = emptyList()

    private var statusValue: StarPrinterStatus? = null

    private var payloadValue: List<Byte>? = null

    /**
     * This is checked after every attempt in parse, so when it is true, the first start index's
     * result is returned even if it is a Failure.
     */
    abstract val isComplete: Boolean

    /**
     * A Failure moves on to the next start index, but Incomplete or Success ends the scan at once.
     * With length 0, or with no header byte anywhere, the result is Incomplete.
     */
    override fun parse(data: List<Byte>, length: Int): ParseResult {
        // Try each start position until a header parses or the parser is done
        for (i in 0 until length) {
            val result = this.parse(data, length, i)

            if (isComplete || result.status != ParseStatus.Failure) {
                return result
            }
        }

        return ParseResult(ParseStatus.Incomplete)
    }

    /**
     * A header byte has bit1 set and bit16 and bit128 clear. For example, 0x23 passes, but 0x33
     * fails because of bit16.
     */
    private fun isHeaderByte(value: Byte): Boolean {
        return BitFlags(value).contains(BitFlags.Companion.bit1)
                && !BitFlags(value).contains(BitFlags.Companion.bit16)
                && !BitFlags(value).contains(BitFlags.Companion.bit128)
    }

    private fun parse(data: List<Byte>, length: Int, startIndex: Int): ParseResult {
        if (length <= startIndex) {
            return ParseResult(ParseStatus.Incomplete)
        }

        if (!this.isHeaderByte(data[startIndex])) {
            return ParseResult(ParseStatus.Failure)
        }

        // The header byte also carries the frame length, and that length counts the header itself.
        var payloadLength: Int = this.decodeLength(data[startIndex])

        // Below two bytes there is no second byte, and both the extended-block check and
        // decodeStatus read that byte.
        if (payloadLength < 2) {
            return ParseResult(ParseStatus.Failure)
        }

        val payloadRange: Range<Int> = Range(startIndex, payloadLength + startIndex)
        // From here on payloadLength is the end index of the response, which the Success range
        // below uses.
        payloadLength = payloadRange.upper

        // The upper bound is used as an exclusive end. With startIndex 2 and a frame length of 9,
        // length must reach 11 before the frame can be decoded.
        if (length < payloadRange.upper) {
            return ParseResult(ParseStatus.Incomplete)
        }

        // bit128 in the second frame byte marks an extended block: two length bytes right after
        // the frame, then that many bytes.
        if (BitFlags(data[startIndex + 1]).contains(BitFlags.Companion.bit128)) {
            if (length < payloadRange.upper + 2) {
                return ParseResult(ParseStatus.Incomplete)
            }

            // The two bytes read as an unsigned big-endian number, so 0x00 0x10 gives 16 and
            // 0x80 0x00 gives 32768.
            val payloadExtendLength = BigInteger(1, data.subList(payloadRange.upper, payloadRange.upper + 2).toByteArray()).toInt()
            // The end index moves past the two length bytes and the extended bytes.
            payloadLength = 2 + payloadExtendLength + payloadRange.upper

            // With an extended length of 0, no payload is searched for, and the returned range
            // still covers the two length bytes.
            if (payloadExtendLength != 0) {
                if (length < payloadLength) {
                    return ParseResult(ParseStatus.Incomplete)
                }

                var payloadIndex: Int = -1

                // Find the index of the ':B'
                for (i in payloadRange.upper + 3 until payloadLength - 1) {
                    if (data[i].toInt() == 0x3A && data[i + 1].toInt() == 0x42) {
                        payloadIndex = i + 1

                        break
                    }
                }

                // An extended block without the marker fails this start index, and the public
                // parse then tries the next index.
                if (payloadIndex == -1) {
                    return ParseResult(ParseStatus.Failure)
                }

                // Two bytes after the 'B' give the unsigned big-endian length of the payload that
                // follows them.
                val payloadLengthIndice: Range<Int> = Range(payloadIndex + 1, payloadIndex + 3)
                // This local shadows the outer payloadLength only inside this block, so the range
                // returned at the end still ends after the extended block.
                val payloadLength: Int = BigInteger(1, data.subList(payloadLengthIndice.lower, payloadLengthIndice.upper).toByteArray()).toInt()
                val payloadIndice: Range<Int> = Range(payloadLengthIndice.upper, payloadLengthIndice.upper + payloadLength)

                // The inclusive end, upper - 1, takes exactly payloadLength bytes, starting right
                // after the two length bytes.
                this.payloadValue = data.slice(IntRange(start = payloadIndice.lower, endInclusive = payloadIndice.upper - 1))
            }
        }

        // Status bytes are the frame alone, from its header to its end, and never include the
        // extended block.
        val statusRange: Range<Int> = Range(startIndex, payloadRange.upper)
        val statusData: List<Byte> = data.subList(statusRange.lower, statusRange.upper).toList()
        statusValue = this.decodeStatus(statusData)

        // A still-null payload becomes an empty list, so the payload getter does not throw after
        // this Success.
        if (this.payloadValue == null) {
            this.payloadValue = emptyList()
        }

        // The range starts at 0, not at startIndex, so skipped leading bytes count as consumed:
        // one stray byte followed by a 7-byte frame gives 0 to 8.
        return ParseResult(ParseStatus.Success, Range<Int>(0, payloadLength))
    }

    /**
     * Kotlin infix calls share one precedence and group left to right. So bits 64 and 32 are
     * joined and then shifted right by two, while bits 8, 4 and 2 shift right by one. For example,
     * 0x23 gives 8 + 1 = 9 and 0x2F gives 8 + 7 = 15, and the largest length is 31.
     */
    private fun decodeLength(value: Byte): Int {
        return (
            BitFlags(value).intersect(BitFlags.Companion.bit64).bits or
                BitFlags(value).intersect(BitFlags.Companion.bit32).bits shr 2 or
                (BitFlags(value).intersect(BitFlags.Companion.bit8).bits shr 1) or
                (BitFlags(value).intersect(BitFlags.Companion.bit4).bits shr 1) or
                (BitFlags(value).intersect(BitFlags.Companion.bit2).bits shr 1)
            )
    }

    /**
     * data[0] is the header. Each later byte is decoded only when the frame is long enough to hold
     * it, so a short frame leaves the rest of the fields as StarPrinterStatus starts them.
     */
    private fun decodeStatus(data: List<Byte>): StarPrinterStatus {
        val status = StarPrinterStatus()
        val detailInternal = status.detailInternal

        // Here the first shr applies to bit32 alone, so version is bit32 shifted down to 8, plus
        // bits 8, 4 and 2 shifted down by one, giving a range of 0 to 15.
        detailInternal.version = (
            BitFlags(data[1]).intersect(BitFlags.Companion.bit32).bits shr 2 or
                (BitFlags(data[1]).intersect(BitFlags.Companion.bit8).bits shr 1) or
                (BitFlags(data[1]).intersect(BitFlags.Companion.bit4).bits shr 1) or
                (BitFlags(data[1]).intersect(BitFlags.Companion.bit2).bits shr 1)
            )

        if (3 <= data.size) {
            status.coverOpen = BitFlags(data[2]).contains(BitFlags.Companion.bit32)
            status.hasError = BitFlags(data[2]).contains(BitFlags.Companion.bit8)
            status.drawerOpenCloseSignal = BitFlags(data[2]).contains(BitFlags.Companion.bit4)
        }

        if (4 <= data.size) {
            detailInternal.printHeadOverTemperature = BitFlags(data[3]).contains(BitFlags.Companion.bit64)
            detailInternal.unrecoverableError = BitFlags(data[3]).contains(BitFlags.Companion.bit32)
            detailInternal.cutterError = BitFlags(data[3]).contains(BitFlags.Companion.bit8)

            // The emulation picks the bit: StarGraphic reads bit4 of the fourth byte, and every
            // other emulation reads bit2.
            detailInternal.printHeadThermistorError =
                if (emulation == StarPrinterEmulation.StarGraphic)
                    BitFlags(data[3]).contains(BitFlags.Companion.bit4)
                else
                    BitFlags(data[3]).contains(BitFlags.Companion.bit2)
        }

        if (5 <= data.size) {
            detailInternal.receiveBufferOverflow = BitFlags(data[4]).contains(BitFlags.Companion.bit64)
            detailInternal.paperSeparatorError = BitFlags(data[4]).contains(BitFlags.Companion.bit8)
            detailInternal.paperJamError = BitFlags(data[4]).contains(BitFlags.Companion.bit4)
            detailInternal.voltageError = BitFlags(data[4]).contains(BitFlags.Companion.bit2)
        }

        if (6 <= data.size) {
            detailInternal.rollPositionError = BitFlags(data[5]).contains(BitFlags.Companion.bit32)
            status.paperEmpty = BitFlags(data[5]).contains(BitFlags.Companion.bit8)
            status.paperNearEmpty = (BitFlags(data[5]).contains(BitFlags.Companion.bit4) || BitFlags(data[5]).contains(BitFlags.Companion.bit2))
        }

        if (7 <= data.size) {
            detailInternal.paperPresent = BitFlags(data[6]).contains(BitFlags.Companion.bit2)
        }

        if (8 <= data.size) {
            // This uses the same packing as the header length, so the counter ranges from 0 to 31.
            detailInternal.etbCounter =
                (
                    BitFlags(data[7]).intersect(BitFlags.Companion.bit64).bits or
                        BitFlags(data[7]).intersect(BitFlags.Companion.bit32).bits shr 2 or
                        (BitFlags(data[7]).intersect(BitFlags.Companion.bit8).bits shr 1) or
                        (BitFlags(data[7]).intersect(BitFlags.Companion.bit4).bits shr 1) or
                        (BitFlags(data[7]).intersect(BitFlags.Companion.bit2).bits shr 1)
                    )
        }

        if (10 <= data.size) {
            detailInternal.boardOverTemperature = BitFlags(data[9]).contains(BitFlags.Companion.bit64)
            detailInternal.drawerOpenError = BitFlags(data[9]).contains(BitFlags.Companion.bit32)
            detailInternal.flashAccessError = BitFlags(data[9]).contains(BitFlags.Companion.bit8)
            detailInternal.eepromAccessError = BitFlags(data[9]).contains(BitFlags.Companion.bit4)
            detailInternal.sramAccessError = BitFlags(data[9]).contains(BitFlags.Companion.bit2)
        }

        if (11 <= data.size) {
            detailInternal.boardThermistorError = BitFlags(data[10]).contains(BitFlags.Companion.bit64)
            detailInternal.sensorAdjustmentError = BitFlags(data[10]).contains(BitFlags.Companion.bit32)
            detailInternal.printUnitOpen = BitFlags(data[10]).contains(BitFlags.Companion.bit8)
        }

        if (12 <= data.size) {
            // The brackets are written out here, but the result matches decodeLength: bits 64 and
            // 32 are shifted down by two, and bits 8, 4 and 2 by one.
            detailInternal.connectedInterface =
                (
                    (
                        BitFlags(data[11]).intersect(BitFlags.Companion.bit64).bits or
                            BitFlags(data[11]).intersect(BitFlags.Companion.bit32).bits
                        ) shr 2
                    ) or (BitFlags(data[11]).intersect(BitFlags.Companion.bit8).bits shr 1) or (BitFlags(data[11]).intersect(BitFlags.Companion.bit4).bits shr 1) or
                (BitFlags(data[11]).intersect(BitFlags.Companion.bit2).bits shr 1)
        }

        if (13 <= data.size) {
            // Shifting bit64 down by six yields 1 only when that bit is set, which selects
            // ByCommand. Drawer 2 does the same with bit8 and a shift of three.
            detailInternal.drawer1OpenedMethod =
                if ((BitFlags(data[12]).intersect(BitFlags.Companion.bit64).bits shr 6) == 1) {
                    DrawerOpenedMethod.ByCommand
                } else {
                    DrawerOpenedMethod.ByHand
                }

            detailInternal.drawer1OpenCloseSignal = BitFlags(data[12]).contains(BitFlags.Companion.bit32)

            detailInternal.drawer2OpenedMethod =
                if ((BitFlags(data[12]).intersect(BitFlags.Companion.bit8).bits shr 3) == 1) {
                    DrawerOpenedMethod.ByCommand
                } else {
                    DrawerOpenedMethod.ByHand
                }

            detailInternal.drawer2OpenCloseSignal = BitFlags(data[12]).contains(BitFlags.Companion.bit4)
        }

        if (15 <= data.size) {
            detailInternal.externalDevice1Connected = BitFlags(data[14]).contains(BitFlags.Companion.bit64)
            detailInternal.externalDevice2Connected = BitFlags(data[14]).contains(BitFlags.Companion.bit32)
        }

        if (16 <= data.size) {
            detailInternal.partsReplacementNotification = BitFlags(data[15]).contains(BitFlags.Companion.bit64)
            detailInternal.cleaningNotification = BitFlags(data[15]).contains(BitFlags.Companion.bit32)

            // Bits 8, 4 and 2, shifted right by one, give a width code from 0 to 7. For example,
            // 0x0A gives 5.
            val detectWidthBits =
                BitFlags(data[15]).intersect(BitFlags.Companion.bit8).bits or
                    BitFlags(data[15]).intersect(BitFlags.Companion.bit4).bits

            detailInternal.detectedPaperWidth = (
                detectWidthBits or
                    BitFlags(data[15]).intersect(BitFlags.Companion.bit2).bits
                ) shr 1
        }

        return status
    }
}
