/*
 * Decodes a Wi-Fi settings reply that starts with 0xB0 0x01 and a six-byte MAC, then follows one
 * of two layouts depending on byte 8. Results are kept in mutable properties that parse never
 * resets. Values from an earlier reply therefore survive a later Failure, or a path that does not
 * assign them. requestCommand is empty.
 */
package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.WLanSettingServiceStatus
import com.starmicronics.stario10.internal.bleservicestatus.BleServiceType
import com.starmicronics.stario10.internal.util.BitFlags

internal class WLanStatusParser : ResponseParser {
    override val requestCommand: List<Byte> = listOf()

    var dhcpEnabled: Boolean = false
        private set

    var wpsEnabled: Boolean = false
        private set

    var wlanStatus: WLanSettingServiceStatus? = null
        private set

    var macAddress: String = ""
        private set

    var ssid: String = ""
        private set

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        if (length < 9) {
            return ParseResult(ParseStatus.Incomplete, null)
        }

        val commandCodeData = data.subList(0, 2)
        if ((commandCodeData[0] != 0xB0.toByte()) || (commandCodeData[1] != 0x01.toByte())) {
            return ParseResult(ParseStatus.Failure, null)
        }

        val mac = data.subList(2, 8)
        // Each MAC byte becomes two uppercase hex digits, with no separator.
        this.macAddress = mac.toHexString()

        val delimiter = 0x3b
        // A delimiter here means DHCP is on and the rest of the buffer, up to length, is the SSID;
        // wpsEnabled and wlanStatus keep their previous values.
        if (data[8] == delimiter.toByte()) {
            this.dhcpEnabled = true

            val ssidBytes = data.toByteArray().copyOfRange(9, length)
            this.ssid = String(ssidBytes, Charsets.US_ASCII)
        } else {
            // Byte values are signed, so 0x80 to 0xFF also fail this check.
            val isValid = (data[8] >= 0x20)
            if (!isValid) {
                return ParseResult(ParseStatus.Failure, null)
            }

            // The SSID starts at byte 8, the byte checked above.
            val ssidData = data.subList(8, length)
            val delimiterIndex = ssidData.indexOf(delimiter.toByte())
            if (delimiterIndex == -1) {
                return ParseResult(ParseStatus.Failure, null)
            }

            val ssidTemp = ssidData.toByteArray().copyOfRange(0, delimiterIndex)
            // ssid is assigned before the size check below, so it can change even when parse
            // returns Failure.
            ssid = String(ssidTemp, Charsets.US_ASCII)

            if (ssidData.size < delimiterIndex + 2) {
                return ParseResult(ParseStatus.Failure, null)
            }

            // The byte after the delimiter carries DHCP in flag bit1 and WPS in flag bit2.
            val byteDHCPWPS = ssidData[delimiterIndex + 1]

            val dhcpFlags = BitFlags(byteDHCPWPS)
            dhcpEnabled = dhcpFlags.contains(BitFlags.bit1)

            val wpsFlags = BitFlags(byteDHCPWPS)
            wpsEnabled = wpsFlags.contains(BitFlags.bit2)

            val statusAndModel = ssidData.subList(delimiterIndex + 2, ssidData.size)
            for (byteST in statusAndModel) {
                // The upper four bits carry the service type
                val byteSTBit = BitFlags(byteST)
                val wlanBitValue = byteSTBit.intersect(BitFlags.bit128).bits or BitFlags(byteST).intersect(BitFlags.bit64).bits or BitFlags(byteST).intersect(BitFlags.bit32).bits or BitFlags(byteST).intersect(BitFlags.bit16).bits
                // For example, 0x25 keeps only its upper four bits, 0x20, which shift to service
                // type 2; if several bytes match, the last one sets wlanStatus.
                val serviceTypeValue = (wlanBitValue.toUInt() shr 4).toUByte()

                val isWLan = (serviceTypeValue == BleServiceType.WLanSettingService.typeCode)
                if (isWLan) {
                    wlanStatus = WLanSettingServiceStatus(byteST.toInt())
                }
            }
        }

        return ParseResult(ParseStatus.Success, null)
    }
}

/**
 * Negative bytes print as their unsigned value, so -80 becomes B0.
 */
private fun List<Byte>.toHexString(): String = joinToString("") { "%02X".format(it) }
