/*
 * Bluetooth port for the Star emulations. A status query discards pending input, then
 * PortResponseReader feeds the reply to an EmulationDisabledParser built for the current
 * emulation. The quick status runs that same full query. Resetting the printer sends no reset
 * command here; it asks PrinterControl to discard responses within the timeout.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.command.MiscCommands
import com.starmicronics.stario10.internal.commandparser.EmulationDisabledParser
import com.starmicronics.stario10.internal.commandparser.StatusParser
import com.starmicronics.stario10.internal.printercontrol.PrinterControl
import com.starmicronics.stario10.internal.rawport.BluetoothPort
import com.starmicronics.stario10.internal.util.PortResponseReader

/**
 * For Star emulations over Bluetooth, the parser is seeded with the status-back command bytes as
 * its requestCommand.
 */
internal class BluetoothStarPort(override val rawPort: BluetoothPort): AbstractPrinterPort(rawPort) {
    override fun queryStatus(timeout: Int): StarPrinterStatus {
        open()
        // The emulation is read at query time, so it must already be set; the factory sets it
        // right after construction. A port left at Unknown builds its parser for Unknown.
        val statusParser: StatusParser = EmulationDisabledParser(emulation).apply {
            requestCommand = MiscCommands.StatusBackCommands.byte().toList()
        }
        PortResponseReader.readResponse(rawPort, statusParser, timeout)
        return statusParser.status
    }

    override fun queryQuickStatus(timeout: Int): StarPrinterStatus {
        return queryStatus(timeout)
    }

    override fun resetPrinter(timeout: Int) {
        sendResetCommand(timeout)
    }

    private fun sendResetCommand(timeout: Int) {
        val printerControl = PrinterControl(this)
        printerControl.discardResponses(timeout)
    }
}
