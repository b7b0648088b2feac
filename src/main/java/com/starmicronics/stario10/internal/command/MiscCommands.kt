/*
 * Builds small fixed or lightly parameterised printer commands: a padding block, version and
 * status reads, automatic status on/off and DLE EOT requests, and a status-back setting whose last
 * byte encodes two flags. Every call returns a new list, and most of them are read-only;
 * buildPadding returns a mutable one. Several companion functions are plain aliases that call
 * another builder and add nothing.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlChar

internal class MiscCommands {
    class PaddingCommands {
        companion object PaddingCommandBuilder {
            /**
             * Produces the character '2' followed by fifty zero bytes, 51 bytes in all, since the
             * range 1..50 is inclusive.
             */
            fun buildPadding(): List<Byte> {
                var byteList =
                    mutableListOf<Byte>('2'.code.toByte())

                for (i in 1..50) {
                    byteList.add(0.toByte())
                }

                return byteList
            }
        }
    }

    class StatusReadCommands {
        companion object StatusReadCommandBuilder {
            fun readVersion(): List<Byte> {
                return listOf(
                    ControlChar.ESC.value,
                    118.toByte()
                )
            }

            /**
             * Three bytes, DLE then EOT twice; commandBytes returns this same sequence.
             */
            fun readStatus(): List<Byte> {
                return listOf(
                    ControlChar.DLE.value,
                    ControlChar.EOT.value,
                    ControlChar.EOT.value,
                )
            }

            fun commandBytes(): List<Byte> = readStatus()
        }
    }

    class AutoStatusCommands {
        /**
         * Supplies the third byte of the DLE EOT request; the four entries map to 1 through 4.
         */
        enum class AutoStatusCount(val value: Byte) {
            N1(0x01),
            N2(0x02),
            N3(0x03),
            N4(0x04),
        }

        companion object AutoStatusCommandBuilder {
            fun buildDleEotCommand(n: AutoStatusCount): List<Byte> {
                return listOf(
                    ControlChar.DLE.value,
                    ControlChar.EOT.value,
                    n.value
                )
            }

            /**
             * The enable and disable forms differ only in the last byte, 255 against 0; commands
             * returns the enable form.
             */
            fun enableAutoStatus(): List<Byte> {
                return listOf(
                    ControlChar.GS.value,
                    'a'.code.toByte(),
                    255.toByte(),
                )
            }

            fun disableAutoStatus(): List<Byte> {
                return listOf(
                    ControlChar.GS.value,
                    'a'.code.toByte(),
                    0.toByte()
                )
            }

            fun getAutoStatusCommand(n: AutoStatusCount): List<Byte> = buildDleEotCommand(n)

            fun commands(): List<Byte> = enableAutoStatus()
        }
    }

    class StatusBackCommands {
        companion object StatusBackCommandBuilder {
            fun buildAutoStatusCommand(
                asbIsEnabled: Boolean,
                nsbIsEnabled: Boolean,
            ): List<Byte> {
                // The value works as a two-bit mask, with ASB in bit 0 and NSB in bit 1. With
                // asb=true and nsb=false it is 1, with both true it is 3, and with both false it
                // is 0.
                val value = when {
                    asbIsEnabled && nsbIsEnabled -> 3               // ASB + NSB
                    asbIsEnabled -> 1                               // ASB
                    nsbIsEnabled -> 2                               // NSB
                    else -> 0                                       // Disable
                }

                return listOf(
                    ControlChar.ESC.value,
                    ControlChar.RS.value,
                    'a'.code.toByte(),
                    value.toByte(),
                )
            }

            fun requestStatusBack(): List<Byte> {
                return listOf(
                    ControlChar.ESC.value,
                    ControlChar.ACK.value,
                    ControlChar.SOH.value,
                )
            }

            fun transmitStatus(): List<Byte> {
                return listOf(
                    ControlChar.EOT.value,
                )
            }

            /**
             * build, byte and create all return requestStatusBack, the three-byte ESC, ACK, SOH
             * sequence.
             */
            fun build(): List<Byte> = requestStatusBack()

            fun byte(): List<Byte> = requestStatusBack()

            fun create(): List<Byte> = requestStatusBack()
        }

        /**
         * The one-byte status request; its reply is a single status byte.
         */
        object StatusRequest {
            /**
             * Delegates to the companion's transmitStatus, so both give the same one-element list
             * holding EOT.
             */
            fun build(): List<Byte> = transmitStatus()
        }
    }
}
