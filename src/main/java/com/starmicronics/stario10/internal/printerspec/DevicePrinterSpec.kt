/*
 * Fills in the model and emulation from printer information that the Bluetooth port already holds;
 * doConnect writes nothing to the printer.
 */
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.rawport.BluetoothRawPort

internal class DevicePrinterSpec(port: BluetoothRawPort) : AbstractPrinterSpec(port) {

    private val devicePort = port

    override val rawPort: BluetoothRawPort
        get() = devicePort

    override fun doConnect(timeout: Int) {
        val printerInformation = rawPort.printerInformation

        if (printerInformation != null) {
            // A null model name is passed as an empty string, and the emulation is then derived
            // from the model that the lookup returns.
            this.printerInformation = PrinterProfile.findPrinterInfo(printerInformation.modelName ?: "")

            this.emulation = this.printerInformation.model.emulation()
        }
        else {
            val exception = StarIO10NotFoundException(StarIO10ErrorMessage.DeviceNotFound.errorMessage)
            LogHelper.getLogger(this).error { LogHelper.formatThrowable(exception) }

            throw exception
        }
    }
}
