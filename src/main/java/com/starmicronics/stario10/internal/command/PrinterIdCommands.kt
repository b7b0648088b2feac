/*
 * Supplies the four-byte printer ID request ESC, '*', 'r', 'B'.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlChar

internal class PrinterIdCommands {
    class PrinterIdBuilder {
        companion object {
            fun requestPrinterId(): List<Byte> {
                return listOf(
                    ControlChar.ESC.value,
                    '*'.code.toByte(),
                    'r'.code.toByte(),
                    'B'.code.toByte(),
                )
            }
        }
    }

    object RequestCommands {
        /**
         * This is a getter, so each read of requestCommand calls requestPrinterId and returns a
         * new list of the same four bytes.
         */
        val requestCommand: List<Byte>
            get() = PrinterIdBuilder.requestPrinterId()
    }
}
