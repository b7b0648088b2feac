/*
 * Bluetooth port for the mobile ESC/POS emulation. A status query discards pending input, reads a
 * reply through PaperStatusParser and returns its status. The quick status runs that same full
 * query, and resetting the printer does nothing.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.commandparser.PaperStatusParser
import com.starmicronics.stario10.internal.rawport.BluetoothPort
import com.starmicronics.stario10.internal.util.PortResponseReader

internal class BluetoothEscPosMobilePort(override val rawPort: BluetoothPort): AbstractPrinterPort(rawPort) {
    override fun queryStatus(timeout: Int): StarPrinterStatus {
        open()
        val statusParser = PaperStatusParser()
        PortResponseReader.readResponse(rawPort, statusParser, timeout)
        return statusParser.status
    }

    override fun queryQuickStatus(timeout: Int): StarPrinterStatus {
        return queryStatus(timeout)
    }

    override fun resetPrinter(timeout: Int) {
        // Not supported
    }
}
