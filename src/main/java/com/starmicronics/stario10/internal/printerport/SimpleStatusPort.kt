/*
 * Queries status on a USB accessory raw port. It opens the port, gives readResponse a fresh
 * EmulationDisabledParser loaded with the status request, and returns the status that was parsed;
 * queryQuickStatus runs the same path.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.command.MiscCommands
import com.starmicronics.stario10.internal.commandparser.EmulationDisabledParser
import com.starmicronics.stario10.internal.rawport.UsbAccessoryRawPort
import com.starmicronics.stario10.internal.util.PortResponseReader

internal open class SimpleStatusPort constructor(final override val rawPort: UsbAccessoryRawPort) :
    AbstractPrinterPort(rawPort) {

    /**
     * Reset does nothing here, so this port type gets no reset and no response draining.
     */
    override fun resetPrinter(timeout: Int) = Unit

    override fun queryStatus(timeout: Int): StarPrinterStatus {
        open()

        val parser = EmulationDisabledParser(emulation)
        // Preloaded requestCommand holds the status request bytes, which readResponse is given together
        // with the parser.
        parser.requestCommand = MiscCommands.StatusBackCommands.build().toList()

        PortResponseReader.readResponse(rawPort, parser, timeout)

        return parser.status
    }

    override fun queryQuickStatus(timeout: Int): StarPrinterStatus = queryStatus(timeout)
}
