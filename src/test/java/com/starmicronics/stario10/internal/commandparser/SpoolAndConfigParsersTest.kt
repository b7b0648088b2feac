/*
 * Tests each spool and configuration parser both ways: the request bytes it builds in commands,
 * and what parse makes of reply bytes. Replies are assembled from frame, which prepends the
 * eight-byte header, and record, which appends the length-prefixed JSON of info to fixed job
 * bytes. parse takes the bytes and a count and returns an outcome of Incomplete, Success or
 * Failure plus bounds. Decoded fields are then read from the parser object.
 */
package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.SpoolJobReceivedInterface
import com.starmicronics.stario10.SpoolJobState
import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.internal.command.ConfigArea
import com.starmicronics.stario10.internal.spooler.SpoolJobAdditionalInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Spool job and printer configuration replies, all framed ESC GS ')' code, LE32 length, payload. */
class SpoolAndConfigParsersTest {
    private val info = SpoolJobAdditionalInfo(note = "n1", appInfo = "app", hostModel = "m", hostOS = "Android14", hostIP = "10.77.0.1")
    private val json = info.toJson()

    /**
     * The header is eight bytes. The length goes in two little-endian bytes with the top two bytes
     * zero, so a four-byte payload gives 04 00 00 00.
     */
    private fun frame(code: Int, payload: List<Byte>) =
        hex("1b 1d 29") + code.toByte() + listOf(payload.size, payload.size shr 8, 0, 0).map { it.toByte() } + payload

    /** id 5: PrintSucceeded, 10 s elapsed, over LAN, retry on, timeout 300. */
    private fun record(jsonLength: Int = json.length) =
        hex("05 00 06 0a 00 00 00 04 01 2c 01") + listOf(jsonLength.toByte(), (jsonLength shr 8).toByte()) + json.toByteArray().toList()

    @Test
    fun jobStatusReplyDecodesTheJobRecord() {
        val parser = SpoolJobParser(5)
        // The reply payload is 31, job id 05 00 and a result byte 00, then the record.
        // record().drop(2) removes the record's own two id bytes, so the id appears only once.
        val reply = frame(0x20, hex("31 05 00 00") + record().drop(2))

        assertEquals(hex("1b 1d 29 20 03 00 00 00 31 05 00"), parser.commands)
        // One byte short of the declared length gives Incomplete, and the same parser then
        // succeeds on the whole reply.
        assertEquals(ParseStatus.Incomplete, parser.parse(reply.dropLast(1), reply.size - 1).outcome)
        assertEquals(ParseStatus.Success, parser.parse(reply, reply.size).outcome)
        assertTrue(parser.responded && parser.isJobReceived)
        // The success range covers the reply, after a stray byte here.
        val bounds = SpoolJobParser(5).parse(hex("00") + reply, reply.size + 1).bounds
        // With one stray 00 in front, lower is 1, where the frame starts, and upper is one past
        // its last byte.
        assertEquals(1 to reply.size + 1, bounds.lower to bounds.upper)
        with(parser.getJobStatus()) {
            assertEquals(5, jobId)
            assertEquals(SpoolJobState.PrintSucceeded, jobState)
            assertEquals(10, elapsedTime)
            assertEquals(SpoolJobReceivedInterface.Lan, jobReceivedInterface)
            assertTrue(jobSettings.isRetryEnabled)
            // The timeout bytes 2C 01, read little-endian, give 0x012C = 300, and elapsed 0A 00 00
            // 00 gives 10. The note, hostOS and hostIpAddress come from the JSON.
            assertEquals(300, jobSettings.timeout)
            assertEquals("n1", jobSettings.note)
            assertEquals("Android14", hostOS)
            assertEquals("10.77.0.1", hostIpAddress)
        }
    }

    @Test
    fun jobStatusReplyTellsUnknownJobDisabledSpoolerAndShortRecord() {
        // 12 is the whole frame: eight header bytes plus four payload bytes. Result byte 01 leaves
        // responded true but isJobReceived false; result 02 below leaves responded false.
        val unknown = SpoolJobParser(5).apply { parse(frame(0x20, hex("31 05 00 01")), 12) }
        assertTrue(unknown.responded)
        assertFalse(unknown.isJobReceived)
        val disabled = SpoolJobParser(5).apply { parse(frame(0x20, hex("31 05 00 02")), 12) }
        assertFalse(disabled.responded)
        // The record claims one more JSON byte than it carries, while the frame length still
        // matches. The reply is therefore whole but the record is short, so the outcome is
        // Failure, not Incomplete.
        val short = frame(0x20, hex("31 05 00 00") + record(jsonLength = json.length + 1).drop(2))
        assertEquals(ParseStatus.Failure, SpoolJobParser(5).parse(short, short.size).outcome)
    }

    @Test
    fun jobListReplyListsEveryRecordOrReportsDisabledSpooler() {
        val parser = SpoolJobsParser(3000)
        // 02 00 is the record count, two. Unlike the single-job reply, each record here keeps its
        // id bytes. A count of two with only one record fails below.
        val reply = frame(0x20, hex("32 02 00 00") + record() + record())

        assertEquals(hex("1b 1d 29 20 03 00 00 00 32 d0 07"), parser.commands)
        assertEquals(ParseStatus.Success, parser.parse(reply, reply.size).outcome)
        assertTrue(parser.isJobsListed)
        assertEquals(listOf(5, 5), parser.jobStatuses.map { it.jobId })
        assertEquals("app", parser.jobStatuses[1].appInfo)

        val disabled = SpoolJobsParser(1).apply { parse(frame(0x20, hex("32 00 00 03")), 12) }
        assertFalse(disabled.isJobsListed)
        val truncated = frame(0x20, hex("32 02 00 00") + record())
        assertEquals(ParseStatus.Failure, SpoolJobsParser(1).parse(truncated, truncated.size).outcome)
    }

    @Test
    fun spoolPrintReplyGivesJobIdWhenAccepted() {
        val parser = CommandResponseParser(hex("41"), StarSpoolJobSettings(true, 300, "n1"), info)
        val request = parser.commands

        assertEquals(hex("1b 1d 29 20"), request.take(4))
        // Bytes 4 to 7 are the length, followed by 30, retry 01 and timeout 2C 01. Bytes 12 and 13
        // give the JSON length, read with 0xFF masks so that a byte over 0x7F is not negative.
        assertEquals(hex("30 01 2c 01"), request.subList(8, 12))
        val jsonLength = (request[12].toInt() and 0xFF) + (request[13].toInt() and 0xFF) * 256
        assertEquals("n1", SpoolJobAdditionalInfo.fromJson(String(request.subList(14, 14 + jsonLength).toByteArray())).note)
        assertEquals(hex("41"), request.drop(14 + jsonLength))
        // 13 = 8 header bytes + 5 payload bytes. pageCount 7 matches the 07 00 after 30.
        assertEquals(ParseStatus.Success, parser.parse(frame(0x20, hex("30 07 00 00 00")), 13).outcome)
        assertTrue(parser.isRetryEnabled)
        assertEquals(7, parser.pageCount)

        val refused = CommandResponseParser(hex("41"), StarSpoolJobSettings(), info).apply { parse(frame(0x20, hex("30 00 00 01 02")), 13) }
        assertFalse(refused.isRetryEnabled)
        assertEquals(2, refused.status)
        // A first payload byte of 31 fails, even on a parser that has already succeeded once.
        assertEquals(ParseStatus.Failure, parser.parse(frame(0x20, hex("31 07 00 00 00")), 13).outcome)
    }

    @Test
    fun configurationGetReadsTheAreaTextAndSetReportsRejection() {
        val get = AreaPasswordParser(ConfigArea.User, "pw")
        val text = "a=1".toByteArray().toList()

        // ConfigArea.User asks with code 0x23 and payload 31 plus the password bytes 70 77.
        // Factory with a null password asks with 0x24 and 31 alone.
        assertEquals(hex("1b 1d 29 23 03 00 00 00 31 70 77"), get.commands)
        // A reply under code 0x24 is not taken as this parser's answer, so the parser keeps
        // waiting.
        assertEquals(ParseStatus.Incomplete, get.parse(frame(0x24, hex("31") + text), 12).outcome)
        assertEquals(ParseStatus.Success, get.parse(frame(0x23, hex("31") + text), 12).outcome)
        assertEquals("a=1", get.password)
        assertEquals(ParseStatus.Failure, get.parse(frame(0x23, hex("30") + text), 12).outcome)
        assertEquals(hex("1b 1d 29 24 01 00 00 00 31"), AreaPasswordParser(ConfigArea.Factory, null).commands)

        val set = ConfigParser("a=1")
        // 11 = 8 + 3. The reply 30 01 0A gives isEnabled false and statusCode 10, while the reply
        // 30 00 00 in the status tests gives true and 0. A leading 31 fails.
        assertEquals(ParseStatus.Success, set.parse(frame(0x23, hex("30 01 0a")), 11).outcome)
        assertFalse(set.isEnabled)
        assertEquals(10, set.statusCode)
        assertEquals(ParseStatus.Failure, ConfigParser("a=1").parse(frame(0x23, hex("31 00 00")), 11).outcome)
    }
}
