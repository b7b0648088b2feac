/*
 * Supplies the four-byte request ESC, RS, 'B', 'A', reachable through
 * DeviceInfoBuilder.requestModel or through Request.flagAckCommand, which returns the very same
 * sequence.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlChar

internal class DeviceCommands {
    object Request {
        fun flagAckCommand(): List<Byte> = DeviceInfoBuilder.requestModel()
    }

    class DeviceInfoBuilder {
        companion object {
            fun requestModel(): List<Byte> {
                return listOf(
                    ControlChar.ESC.value,
                    ControlChar.RS.value,
                    'B'.code.toByte(),
                    'A'.code.toByte(),
                )
            }
        }
    }
}
