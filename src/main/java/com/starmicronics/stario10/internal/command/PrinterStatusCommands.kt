/*
 * Supplies the nine-byte status request that begins ESC, GS, ')', 'I', like the info request in
 * PrinterInfoCommands, and continues with 3, 0, '3', 0, 0; commandBytes only forwards to
 * requestStatus.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlChar

internal class PrinterStatusCommands {
    companion object {
        fun commandBytes(): List<Byte> = PrinterStatusBuilder.requestStatus()
    }

    class PrinterStatusBuilder {
        companion object {
            fun requestStatus(): List<Byte> {
                return listOf(
                    ControlChar.ESC.value,
                    ControlChar.GS.value,
                    ')'.code.toByte(),
                    'I'.code.toByte(),
                    3.toByte(),
                    0.toByte(),
                    '3'.code.toByte(),
                    0.toByte(),
                    0.toByte()
                )
            }
        }
    }
}
