/*
 * Builds byte commands for printer configuration areas: a config-string write and a password
 * command for a given ConfigArea. Each command is ESC GS 41, then a function byte, a length field
 * from ObjectDumper.intToBytes, a flag byte and a UTF-8 payload. AreaRequest is a thin entry point
 * over the password builder.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlChar
import com.starmicronics.stario10.internal.util.ObjectDumper

internal class ConfigAreaCommands {
    class Encoder {
        companion object {
            fun buildConfigString(starConfig: String): List<Byte> {
                val starConfigData = starConfig.toByteArray(Charsets.UTF_8).toList()

                val dataSize = starConfigData.size

                val bytes = mutableListOf<Byte>(ControlChar.ESC.code, ControlChar.GS.code, 41, 35)

                // The length counts the flag byte 48 plus the UTF-8 payload, so "ab" gives 3;
                // multi-byte characters count by bytes, not by characters.
                val commandLength = ObjectDumper.intToBytes(dataSize + 1)
                bytes.addAll(commandLength)

                bytes.add(48)

                bytes.addAll(starConfigData)

                return bytes
            }

            fun buildPasswordCommand(area: ConfigArea, password: String?): List<Byte> {
                val bytes = mutableListOf<Byte>(ControlChar.ESC.code, ControlChar.GS.code, 41, area.functionCode)

                val flagByte: Byte = 49
                // A null or empty password sends length 1 with only the flag byte and no payload.
                if (password.isNullOrEmpty()) {
                    bytes.addAll(ObjectDumper.intToBytes(1))
                    bytes.add(flagByte)
                    return bytes
                }

                val passwordData = password.toByteArray(Charsets.UTF_8).toList()

                bytes.addAll(ObjectDumper.intToBytes(passwordData.size + 1))
                bytes.add(flagByte)
                bytes.addAll(passwordData)

                return bytes
            }
        }
    }

    object AreaRequest {
        fun create(area: ConfigArea, password: String?): List<Byte> = Encoder.buildPasswordCommand(area, password)
    }
}
