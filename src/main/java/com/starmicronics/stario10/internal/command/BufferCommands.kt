/*
 * Holds two fixed command sequences, a two-byte flush and a five-byte clear. Each is built as a
 * new read-only list on every call.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlChar

internal class BufferCommands {
    class FlushCommands {
        companion object FlushCommandBuilder {
            fun flushBuffer(): List<Byte> {
                return listOf(
                    ControlChar.ESC.value,
                    ControlChar.GS.value,
                )
            }

            fun commandBytes(): List<Byte> = flushBuffer()
        }
    }

    class ClearCommands {
        companion object ClearCommandBuilder {
            fun clearCommand(): List<Byte> {
                return listOf(
                    ControlChar.ESC.value,
                    '#'.code.toByte(),
                    '*'.code.toByte(),
                    ControlChar.LF.value,
                    ControlChar.NULL.value,
                )
            }

            /**
             * This is a computed property rather than a stored one, so each read calls
             * clearCommand and gets a fresh list.
             */
            val bytes: List<Byte>
                get() = clearCommand()
        }
    }
}
