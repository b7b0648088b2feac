/*
 * Supplies the five-byte header ESC, GS, ']', 'F', '2'; FileCommands writes the same first four
 * bytes but follows them with its own function code.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlChar

internal class ControlCommands {
    class ControlCommandBuilder {
        companion object {
            fun buildHeader(): List<Byte> {
                return listOf(
                    ControlChar.ESC.value,
                    ControlChar.GS.value,
                    ']'.code.toByte(),
                    'F'.code.toByte(),
                    '2'.code.toByte()
                )
            }
        }
    }
}
