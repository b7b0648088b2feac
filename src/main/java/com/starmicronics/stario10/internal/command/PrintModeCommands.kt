/*
 * Builds six-byte print mode sequences in two families. One is ESC, GS, ETX followed by a selector
 * and two zero bytes; the other is ESC, FS, NAK followed the same way. GapCommands and
 * ModeCommands emit identical bytes: selector 4 for longFeed and enableMode, selector 3 for
 * shortFeed and disableMode. Their properties and aliases only forward to those functions.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlChar

internal class PrintModeCommands {
    class GapCommands {
        companion object GapCommandsBuilder {
            /**
             * This uses the same ESC, GS, ETX prefix as the density commands in SettingsCommands,
             * which use selectors 0 to 2, so only the fourth byte tells these commands apart.
             */
            fun longFeed(): List<Byte> {
                return listOf(
                    ControlChar.ESC.value,
                    ControlChar.GS.value,
                    ControlChar.ETX.value,
                    4.toByte(),
                    0.toByte(),
                    0.toByte()
                )
            }

            fun shortFeed(): List<Byte> {
                return listOf(
                    ControlChar.ESC.value,
                    ControlChar.GS.value,
                    ControlChar.ETX.value,
                    3.toByte(),
                    0.toByte(),
                    0.toByte()
                )
            }

            /**
             * These are getters, so every read builds a new list; enableCommands maps to longFeed
             * and disableCommands to shortFeed.
             */
            val enableCommands: List<Byte>
                get() = longFeed()

            val disableCommands: List<Byte>
                get() = shortFeed()
        }
    }

    class ModeCommands {
        companion object ModeCommandsBuilder {
            fun enableMode(): List<Byte> {
                return listOf(
                    ControlChar.ESC.value,
                    ControlChar.GS.value,
                    ControlChar.ETX.value,
                    4.toByte(),
                    0.toByte(),
                    0.toByte()
                )
            }

            fun disableMode(): List<Byte> {
                return listOf(
                    ControlChar.ESC.value,
                    ControlChar.GS.value,
                    ControlChar.ETX.value,
                    3.toByte(),
                    0.toByte(),
                    0.toByte()
                )
            }

            /**
             * initCommands gives the selector 4 sequence and printCommands the selector 3 one,
             * with no further bytes added.
             */
            fun initCommands(): List<Byte> = enableMode()

            fun printCommands(): List<Byte> = disableMode()

            /**
             * Sent ahead of the automatic status requests; the same bytes as enableMode.
             */
            val command: List<Byte>
                get() = enableMode()
        }
    }

    class CutCommands {
        companion object CutCommandsBuilder {
            /**
             * The cut family differs only in the selector: 6 in fullCut and 5 in partialCut.
             */
            fun fullCut(): List<Byte> {
                return listOf(
                    ControlChar.ESC.value,
                    ControlChar.FS.value,
                    ControlChar.NAK.value,
                    6.toByte(),
                    0.toByte(),
                    0.toByte()
                )
            }

            fun partialCut(): List<Byte> {
                return listOf(
                    ControlChar.ESC.value,
                    ControlChar.FS.value,
                    ControlChar.NAK.value,
                    5.toByte(),
                    0.toByte(),
                    0.toByte()
                )
            }
        }
    }
}
