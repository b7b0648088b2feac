package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlChar

internal class TicketCommands {
    companion object {
        /**
         * The input device data request, ESC GS 'B' '2', whose reply carries the data.
         */
        fun commandBytes(): List<Byte> = TicketCommandBuilder.feedTicket()
    }

    /**
     * The input device mode request, ESC RS 'B' '1', whose reply carries the flag byte.
     */
    object ModeQuery {
        fun queryBytes(): List<Byte> = TicketCommandBuilder.retractTicket()
    }

    class TicketCommandBuilder {
        companion object {
            /**
             * Eject and feed share the ESC GS 'B' prefix, while retract uses ESC RS 'B'; the digit
             * selects the action.
             */
            fun ejectTicket(): List<Byte> {
                return listOf(
                    ControlChar.ESC.value,
                    ControlChar.GS.value,
                    'B'.code.toByte(),
                    '3'.code.toByte()
                )
            }

            fun retractTicket(): List<Byte> {
                return listOf(
                    ControlChar.ESC.value,
                    ControlChar.RS.value,
                    'B'.code.toByte(),
                    '1'.code.toByte()
                )
            }

            fun feedTicket(): List<Byte> {
                return listOf(
                    ControlChar.ESC.value,
                    ControlChar.GS.value,
                    'B'.code.toByte(),
                    '2'.code.toByte()
                )
            }
        }
    }
}
