/*
 * Feeds hand-built byte replies to the parsers for the discovery broadcast, device information,
 * firmware version, input device mode and data, and WLAN status. Each parse gets a byte list and a
 * length. It reports Success, Incomplete or Failure, with bounds that mark where the reply lies.
 * Complete replies must yield the expected fields, truncated ones must be Incomplete, and
 * inconsistent or unrecognised ones must be Failure.
 */
package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.StarPrinterModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Discovery reply, printer information, firmware version and input device replies. */
class DiscoveryAndInfoParsersTest {
    /** A 500-byte discovery reply: header, then basic (34), flag (116), network (138) and extended (300) sections. */
    private fun discoveryReply(size: Int = 500): ByteArray {
        // The buffer is always 500 bytes; size changes only the length written in the header, so a
        // smaller value makes the header disagree with the data.
        val reply = ByteArray(500)
        fun put(at: Int, vararg values: Int) = values.forEachIndexed { i, v -> reply[at + i] = v.toByte() }
        fun put(at: Int, text: String) = text.toByteArray().copyInto(reply, at)
        put(0, "STR_BCAST")
        put(16, "RS1.0.0")
        // Bytes 24 and 25 hold size big-endian (500 gives 1, 244), then the four section offsets
        // follow as big-endian pairs: 34, 116, 138 and 300 (1, 44).
        put(24, size shr 8, size and 0xFF, 0, 34, 0, 116, 0, 138, 1, 44)
        // Each section starts with a two-byte big-endian length, 82 for this one.
        put(34, 0, 82)
        put(36, "mC-Print3")
        // A MAC at offset 44 into the basic section, read back as 001162AABBCC.
        put(34 + 44, 0x00, 0x11, 0x62, 0xAA, 0xBB, 0xCC)
        // An IP at offset 54 into the basic section, read back as 10.77.0.2.
        put(34 + 54, 10, 77, 0, 2)
        put(116, 0, 22)
        put(118, "0")
        put(138, 0, 162)
        // This model string in the network section is what deviceModel returns, not the text in
        // the basic section.
        put(138 + 66, "MCP31C (STR-001)")
        put(300, 0, 200)
        // nameDetail is read from offset 104 of the extended section.
        put(300 + 104, "MCP31CB")
        return reply
    }

    @Test
    fun discoveryReplyGivesModelAddressesAndNameDetail() {
        val parser = BroadcastParser()
        val reply = discoveryReply().toList()
        val result = parser.parse(reply, reply.size)

        assertEquals(ParseStatus.Success, result.status())
        // The upper bound covers the whole 500-byte reply.
        assertEquals(500, result.bounds.upper)
        with(parser.getInformation()) {
            assertEquals("MCP31C (STR-001)", deviceModel)
            assertEquals("10.77.0.2", ipAddress)
            assertEquals("001162AABBCC", macAddress)
            assertEquals("MCP31CB", nameDetail)
            assertEquals("1.0.0", responseVersion)
            assertEquals(true, configPrint)
        }
        assertEquals(28, parser.requestCommand.size)
        // Cut at 301 bytes, the reply ends just inside the extended section, so the parser asks
        // for more data.
        assertEquals(ParseStatus.Incomplete, BroadcastParser().parse(reply.take(301), 301).outcome)
        // A declared size of 16 against 500 bytes given is rejected as Failure.
        assertEquals(ParseStatus.Failure, BroadcastParser().parse(discoveryReply(size = 16).toList(), 500).outcome)
    }

    @Test
    fun printerInformationReplyKeepsValidAddressesAndSerials() {
        val parser = DeviceInfoParser()
        // The reply echoes the request, then comma-separated key=value pairs, and ends with 0a 00.
        val reply = parser.requestCommand + "LaNmA=00:11:62:aa:bb:cc,WLanMac=none,PrSrN=2580".toByteArray().toList() + hex("0a 00")
        // A stray leading byte is prepended, and the lower bound of 1 below shows the parser skips
        // it.
        val result = parser.parse(hex("00") + reply, reply.size + 1)

        assertEquals(hex("1b 1d 29 49 01 00 31"), parser.requestCommand)
        assertEquals(ParseStatus.Success, result.outcome)
        assertEquals(1, result.bounds.lower)
        assertEquals(reply.size + 1, result.bounds.upper)
        // A MAC with colons and lower case comes back as 12 upper-case hex digits, while the value
        // none gives null, as does the absent Bluetooth key.
        assertEquals("001162AABBCC", parser.getAddress(DeviceInfoType.MacAddress))
        assertNull(parser.getAddress(DeviceInfoType.WLANMacAddress))
        assertNull(parser.getAddress(DeviceInfoType.BluetoothAddress))
        assertEquals("2580", parser.getAddress(DeviceInfoType.ProductSerialNumber))
        // Without its final byte the reply is Incomplete.
        assertEquals(ParseStatus.Incomplete, DeviceInfoParser().parse(reply.dropLast(1), reply.size - 1).outcome)
    }

    @Test
    fun firmwareVersionReplyGivesModelAndVersion() {
        val parser = StarPrinterPrefixParser()
        // The reply begins with the request's first three bytes, then the model-and-version text,
        // and ends with 0a 00.
        val reply = hex("1b 23 2a 2c") + "mC-Print3Ver5.1".toByteArray().toList() + hex("0a 00")

        assertEquals(hex("1b 23 2a 0a 00"), parser.requestCommand)
        assertEquals(ParseStatus.Success, parser.parse(reply, reply.size).outcome)
        // The version is the text after Ver, and the model comes from the text before it.
        assertEquals("5.1", parser.version)
        assertEquals(StarPrinterModel.mC_Print3, parser.printerInfo.model)
        val unknown = hex("1b 23 2a 2c") + "XYZVer1.0".toByteArray().toList() + hex("0a 00")
        // A model name the parser does not recognise makes the whole reply Failure.
        assertEquals(ParseStatus.Failure, StarPrinterPrefixParser().parse(unknown, unknown.size).outcome)
        assertEquals(ParseStatus.Incomplete, StarPrinterPrefixParser().parse(reply.dropLast(1), reply.size - 1).outcome)
    }

    @Test
    fun inputDeviceRepliesGiveConnectionFlagAndData() {
        val mode = ModeFlagsParser()
        assertEquals(hex("1b 1e 42 31"), mode.requestCommand)
        // The mode reply echoes the four request bytes, followed by one flag byte.
        assertEquals(ParseStatus.Success, mode.parse(hex("1b 1e 42 31 02"), 5).outcome)
        assertTrue(mode.commandOutcome)

        val data = LengthPrefixedParser()
        // After the four request bytes comes a little-endian length, 03 00 = 3, then that many
        // data bytes.
        val reply = hex("1b 1d 42 32 03 00 41 42 43")
        assertEquals(hex("1b 1d 42 32"), data.requestCommand)
        assertEquals(ParseStatus.Incomplete, data.parse(reply.dropLast(1), reply.size - 1).outcome)
        assertEquals(ParseStatus.Success, data.parse(reply, reply.size).outcome)
        assertEquals("ABC".toByteArray().toList(), data.payload)

        // A length of 0x8000 or more is read unsigned.
        val long = hex("1b 1d 42 32 00 80") + List(32768) { 0x41.toByte() }
        // 00 80 read little-endian is 32768, so the payload must hold all 32768 bytes.
        assertEquals(ParseStatus.Success, data.parse(long, long.size).outcome)
        assertEquals(32768, data.payload?.size)
    }

    @Test
    fun wlanStatusReplyKeepsTheWholeSsid() {
        val parser = WLanStatusParser()
        // The SSID Shop lies between the MAC bytes and a 3b byte, and it must come back whole.
        val reply = hex("b0 01 00 11 62 aa bb cc") + "Shop".toByteArray().toList() + hex("3b 03 35")

        assertEquals(ParseStatus.Success, parser.parse(reply, reply.size).outcome)
        assertEquals("001162AABBCC", parser.macAddress)
        assertEquals("Shop", parser.ssid)
        assertTrue(parser.dhcpEnabled && parser.wpsEnabled)
    }
}
