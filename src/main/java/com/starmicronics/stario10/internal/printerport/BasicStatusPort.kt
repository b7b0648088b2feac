package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.command.MiscCommands
import com.starmicronics.stario10.internal.commandparser.EmulationDisabledParser
import com.starmicronics.stario10.internal.printercontrol.PrinterControl
import com.starmicronics.stario10.internal.rawport.UsbRawPort
import com.starmicronics.stario10.internal.util.PortResponseReader

/**
 * USB port that asks for status explicitly on each query and clears pending responses on reset.
 */
internal open class BasicStatusPort constructor(
    final override val rawPort: UsbRawPort
) : AbstractPrinterPort(rawPort) {

    /**
     * Reset only discards pending responses through PrinterControl so later status reads start
     * from an empty stream.
     */
    override fun resetPrinter(timeout: Int) {
        sendStatusRequest(timeout)
    }

    override fun queryStatus(timeout: Int): StarPrinterStatus {
        open()

        val parser = EmulationDisabledParser(emulation)
        // The status request bytes are placed in requestCommand for readResponse to use; the parser is
        // new on every call, so no old status leaks in.
        parser.requestCommand = MiscCommands.StatusBackCommands.build().toList()

        PortResponseReader.readResponse(rawPort, parser, timeout)

        return parser.status
    }

    override fun queryQuickStatus(timeout: Int): StarPrinterStatus = queryStatus(timeout)

    private fun sendStatusRequest(timeout: Int) {
        PrinterControl(this).discardResponses(timeout)
    }
}
