/*
 * Feeds raw port bytes to the status parsers and checks outcome, bounds and decoded fields. The
 * inputs are Star ASB frames, with and without a wrapped payload that is then handed to
 * ConfigParser, the ESC/POS status reply, and a StatusReader input that has a sequence-number
 * reply in front of the status. hex, defined here, also builds the byte lists for the spool and
 * configuration tests.
 */
package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.StarPrinterEmulation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Hex text such as "1b 1d" as the byte list a port delivers. */
internal fun hex(text: String): List<Byte> = text.split(" ").filter { it.isNotEmpty() }.map { it.toInt(16).toByte() }

/** Status replies: the ASB frame on 9100/9101, its ETB counter and wrapped payloads, and the ESC/POS forms. */
class StatusParsersTest {
    private fun star() = EmulationDisabledParser(StarPrinterEmulation.StarPRNT)
    private fun firstOffsetOnly() = EmulationEnabledParser(StarPrinterEmulation.StarPRNT)

    @Test
    fun asbFrameWithPaperEmptyAndCoverOpenIsDecodedAfterStrayBytes() {
        val parser = star()
        // One stray 00 comes before a nine-byte frame starting 23, so upper is 10, the end of the
        // input.
        val data = hex("00 23 00 28 00 00 0c 00 00 00")
        val result = parser.parse(data, data.size)

        assertEquals(ParseStatus.Success, result.outcome)
        assertEquals(data.size, result.bounds.upper)
        with(parser.status) {
            assertTrue(coverOpen && hasError && paperEmpty && paperNearEmpty)
            assertFalse(drawerOpenCloseSignal)
            assertEquals(false, detailInternal.paperPresent)
        }
        assertTrue(parser.payload.isEmpty())
        // Until the whole frame has arrived the parser waits; a parser that stops at the first
        // offset fails on a stray byte instead.
        assertEquals(ParseStatus.Incomplete, star().parse(data.take(6), 6).outcome)
        assertEquals(ParseStatus.Failure, firstOffsetOnly().parse(data, data.size).outcome)
    }

    @Test
    fun etbCounterIsReadFromByteSevenAsThePrintCode() {
        val parser = star()
        // Byte seven is 02 here and 0A below, giving 1 and 5, half the byte value in each case.
        // The same parser is reused, and each parse replaces its status.
        parser.parse(hex("23 00 00 00 00 00 02 02 00"), 9)
        assertEquals(1, parser.status.detailInternal.printCode())
        assertEquals(true, parser.status.detailInternal.paperPresent)
        assertFalse(parser.status.hasError)

        parser.parse(hex("23 00 00 00 00 00 00 0a 00"), 9)
        assertEquals(5, parser.status.detailInternal.etbCounter)
    }

    @Test
    fun extendedFrameCarriesAConfigurationReplyPayload() {
        val parser = star()
        // Nine header bytes come first, then 00 10, meaning 16 bytes follow. Those are 00 3A 42, a
        // payload length 00 0B = 11, and the eleven-byte configuration reply: 27 bytes in all.
        val frame = hex("23 80 00 00 00 00 00 00 00 00 10 00 3a 42 00 0b 1b 1d 29 23 03 00 00 00 30 00 00")
        val result = parser.parse(frame, frame.size)

        assertEquals(ParseStatus.Success, result.outcome)
        assertEquals(27, result.bounds.upper)
        assertEquals(ParseStatus.Incomplete, star().parse(frame.dropLast(1), frame.size - 1).outcome)
        // Byte 12 is the 3A after the length; zeroing it makes the parser fail.
        assertEquals(ParseStatus.Failure, firstOffsetOnly().parse(frame.toMutableList().also { it[12] = 0 }, frame.size).outcome)

        val config = ConfigParser("a=1")
        assertEquals(hex("1b 1d 29 23 04 00 00 00 30 61 3d 31"), config.commands)
        // The wrapped payload is itself a whole configuration reply frame, and ConfigParser
        // accepts it.
        assertEquals(ParseStatus.Success, config.parse(parser.payload, parser.payload.size).outcome)
        assertTrue(config.isEnabled)
        assertEquals(0, config.statusCode)

        // Lengths of 0x8000 or more are read unsigned.
        val long = hex("1b 1d 42 32 00 80") + List(32768) { 0x41.toByte() }
        fun bigEndian(n: Int) = listOf((n shr 8).toByte(), n.toByte())
        // The wrapped data is 6 + 32768 = 32774 bytes, so its length bytes are 80 06. The outer
        // length, 32779, is written 80 0B. Both have the high bit set.
        val longFrame = hex("23 80 00 00 00 00 00 00 00") + bigEndian(long.size + 5) + hex("00 3a 42") + bigEndian(long.size) + long
        assertEquals(ParseStatus.Success, parser.parse(longFrame, longFrame.size).outcome)
        assertEquals(long.size, parser.payload.size)
        assertTrue(parser.payload == long)
    }

    @Test
    fun escPosStatusOverTheStatusPortSkipsStrayBytes() {
        val parser = EscPosStatusParser()
        // A stray 00 comes before the four-byte reply 38 00 0C 00, so the bounds run from 1 to 5.
        val result = parser.parse(hex("00 38 00 0c 00"), 5)

        assertEquals(ParseStatus.Success, result.outcome)
        assertEquals(1, result.bounds.lower)
        assertEquals(5, result.bounds.upper)
        with(parser.getStatus()) { assertTrue(coverOpen && hasError && paperEmpty && !paperNearEmpty) }
        assertEquals(hex("33"), parser.requestCommand)
        // Input starting with 10 is held as Incomplete in both the two-byte and the four-byte
        // form.
        assertEquals(ParseStatus.Incomplete, EscPosStatusParser().parse(hex("10 00"), 2).outcome)
        assertEquals(ParseStatus.Incomplete, EscPosStatusParser().parse(hex("10 90 00 00"), 4).outcome)
    }

    @Test
    fun statusReaderStripsTheSequenceNumberReplyAndKeepsItsCounter() {
        val reader = StatusReader()
        // An eight-byte sequence-number reply, 1B 1D 03 00 00 00 01 00, comes first, and the four
        // status bytes 18 10 10 50 follow it.
        val data = hex("1b 1d 03 00 00 00 01 00 18 10 10 50")

        assertEquals(ParseStatus.Success, reader.parse(data, data.size).outcome)
        with(reader.readStatus()) {
            assertTrue(hasError && paperEmpty && !coverOpen)
            assertEquals(1, detailInternal.currentState())
        }
        // The request is a 1B 1D 03 04 00 00 prefix followed by 10 04 n for n from 1 to 4.
        assertEquals(hex("1b 1d 03 04 00 00 10 04 01 10 04 02 10 04 03 10 04 04"), reader.requestCommand)
        assertEquals(ParseStatus.Failure, AutoStatusParser().parse(hex("10 91"), 2).outcome)

        val sequence = SequenceNumberParser()
        assertEquals(ParseStatus.Incomplete, sequence.parse(hex("1b 1d 03 00 00 00 01"), 7).outcome)
        // The leading 00 is skipped, and sequenceNumber becomes 7, the 07 in the reply.
        assertEquals(ParseStatus.Success, sequence.parse(hex("00 1b 1d 03 01 00 00 07 00"), 9).outcome)
        assertEquals(7, sequence.sequenceNumber)
    }
}
