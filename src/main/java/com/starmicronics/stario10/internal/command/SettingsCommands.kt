/*
 * Builds settings sequences: a four-byte reset, a single ETB byte, and three six-byte density
 * commands. The density commands share the ESC, GS, ETX prefix and differ in the selector: 2 for
 * high, 1 for medium and 0 for low. The reset and clear properties and EtbCounter only forward to
 * these builders, and each read produces a new list.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlChar

internal class SettingsCommands {
    class ResetCommands {
        companion object ResetCommandsBuilder {
            /**
             * The final 0b0 is an integer literal that becomes a Byte zero because the declared
             * return type fixes the list's element type.
             */
            fun resetSettings(): List<Byte> {
                return listOf(
                    ControlChar.ESC.value,
                    ControlChar.RS.value,
                    'E'.code.toByte(),
                    0b0
                )
            }

            fun clearBuffer(): List<Byte> {
                return listOf(ControlChar.ETB.value)
            }

            /**
             * The reset clears the ETB counter to 0; the ETB that ends a job counts it up to 1.
             */
            val resetCommands: List<Byte>
                get() = resetSettings()

            /**
             * A getter over clearBuffer, a one-element list holding ETB.
             */
            val restoreCommands: List<Byte>
                get() = clearBuffer()
        }
    }

    /**
     * ESC GS ETX 0 0 0, of the density family; the reply is ESC GS ETX (0 or 1) 0 0, the counter
     * and NUL.
     */
    object EtbCounter {
        /**
         * Built by densityLow, so any change to that method's bytes changes this request too.
         */
        fun requestBytes(): List<Byte> = DensityCommands.densityLow()
    }

    class DensityCommands {
        companion object DensityCommandsBuilder {
            fun densityHigh(): List<Byte> {
                return listOf(
                    ControlChar.ESC.value,
                    ControlChar.GS.value,
                    ControlChar.ETX.value,
                    2.toByte(),
                    0.toByte(),
                    0.toByte(),
                )
            }

            fun densityMedium(): List<Byte> {
                return listOf(
                    ControlChar.ESC.value,
                    ControlChar.GS.value,
                    ControlChar.ETX.value,
                    1.toByte(),
                    0.toByte(),
                    0.toByte(),
                )
            }

            fun densityLow(): List<Byte> {
                return listOf(
                    ControlChar.ESC.value,
                    ControlChar.GS.value,
                    ControlChar.ETX.value,
                    0.toByte(),
                    0.toByte(),
                    0.toByte(),
                )
            }
        }
    }
}
