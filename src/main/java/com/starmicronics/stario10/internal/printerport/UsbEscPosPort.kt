/*
 * USB device port for ESC/POS, with the same flow as the Bluetooth ESC/POS port. Status is read
 * through PortResponseReader into a StatusReader, and resetting the printer goes to a
 * StandardPrinterControl built on this port.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.commandparser.StatusReader
import com.starmicronics.stario10.internal.printercontrol.StandardPrinterControl
import com.starmicronics.stario10.internal.rawport.RawPort
import com.starmicronics.stario10.internal.rawport.UsbRawPort
import com.starmicronics.stario10.internal.util.PortResponseReader

internal class UsbEscPosPort(override val rawPort: UsbRawPort): AbstractPrinterPort(rawPort) {
    override fun queryStatus(timeout: Int): StarPrinterStatus {
        open()
        return readStatus(rawPort, timeout)
    }

    override fun queryQuickStatus(timeout: Int): StarPrinterStatus {
        // Unlike queryStatus, this skips open(). Input already waiting on the port is not
        // discarded and becomes part of the parsed reply.
        return readStatus(rawPort, timeout)
    }

    override fun resetPrinter(timeout: Int) {
        sendResetCommand(timeout)
    }

    private fun readStatus(port: RawPort, timeout: Int): StarPrinterStatus {
        val statusParser = StatusReader()
        PortResponseReader.readResponse(port, statusParser, timeout)
        return statusParser.readStatus()
    }

    private fun sendResetCommand(timeout: Int) {
        val printerControl = StandardPrinterControl(this)
        printerControl.resetPrinter(timeout)
    }
}
