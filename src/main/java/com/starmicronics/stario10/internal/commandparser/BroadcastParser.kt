/*
 * Turns a printer's reply to the broadcast search request into a NicInformation record. parse
 * waits for enough bytes and finds the "STR_BCAST" marker and an "RS" version string. It reads the
 * reply's total size and copies that span, so all later offsets count from the marker. The four
 * section readers then fill the record: basic, flag, network and extended. Each reader follows its
 * offset from the reply's header table. The record is kept for getInformation only when parse
 * returns Success, so getInformation must be called after a successful parse.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.BroadcastCommands
import com.starmicronics.stario10.internal.extension.removeChar
import com.starmicronics.stario10.internal.extension.toUnsignedInt
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.printerinformation.NicInformation
import com.starmicronics.stario10.internal.printerspec.PrinterProfile
import com.starmicronics.stario10.internal.printerspec.findPrinterProfile
import com.starmicronics.stario10.internal.printerspec.isNameDetailRequired
import com.starmicronics.stario10.internal.util.ControlChar
import com.starmicronics.stario10.internal.util.HexUtil
import com.starmicronics.stario10.internal.util.TextUtils
import java.math.BigInteger

internal class BroadcastParser : ResponseParser {
    /**
     * Written only on Success; a later Incomplete or Failure parse leaves the earlier value in
     * place.
     */
    private var information: NicInformation? = null

    companion object {
        /**
         * Matches text such as "RS1.0.0": "RS", digits, then one or more dot-separated digit
         * groups. parse drops the "RS" prefix before storing the version.
         */
        const val versionPattern = "RS[0-9]+(\\.[0-9]+)+"
    }

    /**
     * Built anew on each read and always asks for protocol version V1_0_0.
     */
    override val requestCommand: List<Byte> get() {
        return BroadcastCommands.broadcastCommand(BroadcastCommands.ProtocolVersion.V1_0_0).toList()
    }

    /**
     * Logs and throws StarIO10UnknownException while no parse has succeeded.
     */
    fun getInformation(): NicInformation {
        return information ?: run {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage)
            LogHelper.getLogger(this).error { LogHelper.formatMessage(exception) }
            throw exception
        }
    }

    /**
     * Reads the extended section. Each field is read only when the section size is larger than the
     * field's start offset inside the section, so a short section leaves later fields unset. For
     * example, size 70 gives the host name (2–65), the port (66–67) and the used IP address
     * (68–71), because 70 > 68; it stops before the device status, because 70 is not > 72.
     */
    private fun parseExtendedSection(nicInformation: NicInformation, response: List<Byte>) {
        // Bytes 32-33 hold the section offset; the section starts with its own 2-byte size
        val head = BigInteger(response.toByteArray().copyOfRange(32, 34)).toInt()
        // The first byte after the section's 2-byte size field.
        val body = head + 2
        // The size counts its own two bytes, so a value of 2 or less means the section holds no
        // fields.
        val size = BigInteger(response.toByteArray().copyOfRange(head, body)).toInt()

        if (size > 2) {
            // 64-byte host name with NUL padding removed.
            nicInformation.hostName =
                String(response.toByteArray().copyOfRange(body, head + 66))
                    .removeChar(ControlChar.NULL.value)

            if (size > 66) {
                nicInformation.usedPort =
                    BigInteger(response.toByteArray().copyOfRange(head + 66, head + 68)).toInt()

                if (size > 68) {
                    // toUnsignedInt keeps bytes above 127 positive, so 0xC0 prints as 192 rather
                    // than -64.
                    nicInformation.usedIPAddress =
                        "${response[head + 68].toUnsignedInt()}.${response[head + 69].toUnsignedInt()}.${response[head + 70].toUnsignedInt()}.${response[head + 71].toUnsignedInt()}"

                    if (size > 72) {
                        // 32 raw status bytes, stored without conversion.
                        nicInformation.deviceStatus =
                            response.toByteArray().copyOfRange(head + 72, head + 104).toList()

                        if (size > 104) {
                            // parse checks this field after all sections are read and reports
                            // Incomplete if the printer profile needs it and it is still null.
                            nicInformation.nameDetail =
                                String(response.toByteArray().copyOfRange(head + 104, head + 168))
                                    .removeChar(ControlChar.NULL.value)

                            if (size > 168) {
                                nicInformation.productSerialNumber =
                                    String(response.toByteArray().copyOfRange(head + 168, head + 200))
                                        .removeChar(ControlChar.NULL.value)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the basic section with the same nesting rule as the extended section: each field is
     * read only when the size passes that field's start offset.
     */
    private fun parseBasicSection(nicInformation: NicInformation, response: List<Byte>) {
        // Bytes 26-27 hold the section offset; the section starts with its own 2-byte size
        val head = BigInteger(response.toByteArray().copyOfRange(26, 28)).toInt()
        val body = head + 2
        val size = BigInteger(response.toByteArray().copyOfRange(head, body)).toInt()

        if (size > 2) {
            // 16-byte name from section offsets 2–17.
            nicInformation.name = String(response.toByteArray().copyOfRange(body, head + 18))
                .removeChar(ControlChar.NULL.value)

            if (size > 18) {
                nicInformation.firmwareVersionMain =
                    String(response.toByteArray().copyOfRange(head + 18, head + 26))
                        .removeChar(ControlChar.NULL.value)

                if (size > 26) {
                    nicInformation.firmwareVersionBoot =
                        String(response.toByteArray().copyOfRange(head + 26, head + 34))
                            .removeChar(ControlChar.NULL.value)

                    if (size > 34) {
                        nicInformation.pldRevision =
                            String(response.toByteArray().copyOfRange(head + 34, head + 42))
                                .removeChar(ControlChar.NULL.value)

                        if (size > 42) {
                            // Two ASCII characters such as "04" parse to 4. Text that is not a
                            // number leaves ipVersion unchanged.
                            try {
                                nicInformation.ipVersion =
                                    String(response.toByteArray().copyOfRange(head + 42, head + 44))
                                        .removeChar(ControlChar.NULL.value).toInt()
                            } catch (ignored: NumberFormatException) {
                            }

                            if (size > 44) {
                                // Six MAC bytes from offsets 44–49 are turned into hex and then
                                // normalized.
                                nicInformation.macAddress =
                                    HexUtil.toHex(response.toByteArray().copyOfRange(head + 44, head + 50))
                                nicInformation.macAddress =
                                    TextUtils.normalizeMacAddress(nicInformation.macAddress)

                                // The check jumps from 44 to 54, so section bytes 50–53 are never
                                // read.
                                if (size > 54) {
                                    nicInformation.ipAddress =
                                        "${response[head + 54].toUnsignedInt()}.${response[head + 55].toUnsignedInt()}.${response[head + 56].toUnsignedInt()}.${response[head + 57].toUnsignedInt()}"

                                    if (size > 58) {
                                        nicInformation.ipAddressProtocol =
                                            String(response.toByteArray().copyOfRange(head + 58, head + 74))
                                                .removeChar(ControlChar.NULL.value)

                                        if (size > 74) {
                                            nicInformation.subnetMask =
                                                "${response[head + 74].toUnsignedInt()}.${response[head + 75].toUnsignedInt()}.${response[head + 76].toUnsignedInt()}.${response[head + 77].toUnsignedInt()}"

                                            // Gateway bytes 78–81, read only when the size is
                                            // above 78.
                                            if (size > 78) {
                                                nicInformation.gateway =
                                                    "${response[head + 78].toUnsignedInt()}.${response[head + 79].toUnsignedInt()}.${response[head + 80].toUnsignedInt()}.${response[head + 81].toUnsignedInt()}"
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns Incomplete whenever more bytes might complete the reply, and Failure only when the
     * reply's own size or content is unusable.
     */
    override fun parse(data: List<Byte>, length: Int): ParseResult {
        // Wait until at least 302 bytes have been received
        if (length < 302) {
            return ParseResult(ParseStatus.Incomplete)
        }

        // US-ASCII decoding yields one character per byte, so the string index of "STR_BCAST" is
        // also its byte index in data.
        val response = String(data.toByteArray(), Charsets.US_ASCII)
        val head = response.indexOf("STR_BCAST")

        // A missing marker counts as Incomplete, not Failure, so the caller can keep reading.
        if (head == -1) {
            return ParseResult(ParseStatus.Incomplete)
        }

        // The search covers the whole buffer, not only the part after head.
        val versionMatchResult = Regex(versionPattern).find(response)
            ?: return ParseResult(ParseStatus.Incomplete)

        val version = versionMatchResult.value

        // Parse the total response size
        if (head + 26 > length || head + 26 > data.size) {
            return ParseResult(ParseStatus.Incomplete)
        }

        // Two-byte big-endian value at marker offsets 24–25. For example, head 10 and size 302
        // give tail 312.
        val size = BigInteger(data.toByteArray().copyOfRange(head + 24, head + 26)).toInt()

        // The response must at least contain the section offset table (bytes 26-33)
        if (size < 34) {
            return ParseResult(ParseStatus.Failure)
        }

        // tail is one past the reply's last byte.
        val tail = head + size

        // Both the reported length and the list size must reach tail before the copy below can
        // succeed.
        if (length < tail || data.size < tail) {
            return ParseResult(ParseStatus.Incomplete)
        }

        // Copying from head makes the section offsets in bytes 26–33 relative to the marker.
        val responseData = data.toByteArray().copyOfRange(head, tail).toList()
        // Offsets that point past the copied reply make copyOfRange or indexing throw. The catch
        // below turns that into Failure.
        return try {
            val nicInformation = NicInformation()
            // "RS1.0.0" becomes "1.0.0".
            nicInformation.responseVersion = version.substring(2)

            // All four sections must be read before the checks below, because deviceModel comes
            // from the network section and nameDetail from the extended section.
            parseBasicSection(nicInformation, responseData)
            parseFlagSection(nicInformation, responseData)
            parseNetworkSection(nicInformation, responseData)
            parseExtendedSection(nicInformation, responseData)

            // deviceModel is set only when the network section size is above 66. Without it, the
            // printer profile cannot be looked up.
            val deviceModel =
                nicInformation.deviceModel ?: return ParseResult(ParseStatus.Failure)
            val detailRequired =
                PrinterProfile.findPrinterProfile(deviceModel).emulation.isNameDetailRequired()

            // Incomplete lets a later call with more bytes try again.
            if (detailRequired && nicInformation.nameDetail == null) {
                return ParseResult(ParseStatus.Incomplete)
            }

            // Stored only here, after every check has passed.
            this.information = nicInformation
            ParseResult(ParseStatus.Success, Range(head, tail))
        } catch (ignored: Exception) {
            ParseResult(ParseStatus.Failure)
        }
    }

    /**
     * Reads the network section: 32-byte manufacturer, 32-byte command set, 64-byte model and
     * 32-byte class, each gated by the section size as in the other readers.
     */
    private fun parseNetworkSection(nicInformation: NicInformation, response: List<Byte>) {
        // Bytes 30-31 hold the section offset; the section starts with its own 2-byte size
        val head = BigInteger(response.toByteArray().copyOfRange(30, 32)).toInt()
        val body = head + 2
        val size = BigInteger(response.toByteArray().copyOfRange(head, body)).toInt()

        if (size > 2) {
            nicInformation.deviceManufacture =
                String(response.toByteArray().copyOfRange(body, head + 34))
                    .removeChar(ControlChar.NULL.value)

            if (size > 34) {
                nicInformation.deviceCommandSet =
                    String(response.toByteArray().copyOfRange(head + 34, head + 66))
                        .removeChar(ControlChar.NULL.value)

                if (size > 66) {
                    nicInformation.deviceModel =
                        String(response.toByteArray().copyOfRange(head + 66, head + 130))
                            .removeChar(ControlChar.NULL.value)

                    if (size > 130) {
                        nicInformation.deviceClass =
                            String(response.toByteArray().copyOfRange(head + 130, head + 162))
                                .removeChar(ControlChar.NULL.value)
                    }
                }
            }
        }
    }

    /**
     * Reads the flag section. Each flag is two ASCII characters: "0" maps to true, "1" to false,
     * and any other number to null. Non-numeric text leaves the field as it was. The IP settings
     * between the flags are 4 bytes each.
     */
    private fun parseFlagSection(nicInformation: NicInformation, response: List<Byte>) {
        // Bytes 28-29 hold the section offset; the section starts with its own 2-byte size
        val head = BigInteger(response.toByteArray().copyOfRange(28, 30)).toInt()
        val body = head + 2
        val size = BigInteger(response.toByteArray().copyOfRange(head, body)).toInt()

        if (size > 2) {
            try {
                // First flag, at section offsets 2–3.
                val flag =
                    String(response.toByteArray().copyOfRange(body, head + 4))
                        .removeChar(ControlChar.NULL.value).toInt()

                nicInformation.configPrint = when (flag) {
                    0 -> true
                    1 -> false
                    else -> null
                }
            } catch (ignored: NumberFormatException) {
            }

            if (size > 4) {
                // Offsets 4–7, written as dotted decimal.
                nicInformation.configIPAddress =
                    "${response[head + 4].toUnsignedInt()}.${response[head + 5].toUnsignedInt()}.${response[head + 6].toUnsignedInt()}.${response[head + 7].toUnsignedInt()}"

                if (size > 8) {
                    nicInformation.configSubnetMask =
                        "${response[head + 8].toUnsignedInt()}.${response[head + 9].toUnsignedInt()}.${response[head + 10].toUnsignedInt()}.${response[head + 11].toUnsignedInt()}"

                    if (size > 12) {
                        nicInformation.configGateway =
                            "${response[head + 12].toUnsignedInt()}.${response[head + 13].toUnsignedInt()}.${response[head + 14].toUnsignedInt()}.${response[head + 15].toUnsignedInt()}"

                        if (size > 16) {
                            try {
                                val flag = String(response.toByteArray().copyOfRange(head + 16, head + 18))
                                    .removeChar(ControlChar.NULL.value).toInt()

                                nicInformation.dhcp = when (flag) {
                                    0 -> true
                                    1 -> false
                                    else -> null
                                }
                            } catch (ignored: NumberFormatException) {
                            }

                            if (size > 18) {
                                try {
                                    val flag = String(response.toByteArray().copyOfRange(head + 18, head + 20))
                                        .removeChar(ControlChar.NULL.value).toInt()

                                    nicInformation.rarp = when (flag) {
                                        0 -> true
                                        1 -> false
                                        else -> null
                                    }
                                } catch (ignored: NumberFormatException) {
                                }

                                if (size > 20) {
                                    try {
                                        val flag = String(response.toByteArray().copyOfRange(head + 20, head + 22))
                                            .removeChar(ControlChar.NULL.value).toInt()

                                        nicInformation.multiSession = when (flag) {
                                            0 -> true
                                            1 -> false
                                            else -> null
                                        }
                                    } catch (ignored: NumberFormatException) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
