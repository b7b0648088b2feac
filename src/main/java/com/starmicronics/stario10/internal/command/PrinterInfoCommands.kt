/*
 * Supplies the seven-byte info request that begins ESC, GS, ')', 'I' and ends with 1, 0, '1';
 * bytes() in the outer companion only forwards to requestInfo. PrinterStatusCommands shares the
 * same four-byte opening.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlChar

internal class PrinterInfoCommands {
    companion object {
        fun bytes(): List<Byte> = PrinterInfoBuilder.requestInfo()
    }

    class PrinterInfoBuilder {
        companion object {
            fun requestInfo(): List<Byte> {
                return listOf(
                    ControlChar.ESC.value,
                    ControlChar.GS.value,
                    ')'.code.toByte(),
                    'I'.code.toByte(),
                    1.toByte(),
                    0.toByte(),
                    '1'.code.toByte()
                )
            }
        }
    }
}
