/*
 * Works out the model and emulation of a printer attached as a USB accessory on connect. It uses
 * the accessory the raw port already holds, or else looks it up by identifier with the given
 * context. The timeout is not used here.
 */
package com.starmicronics.stario10.internal.printerspec

import android.content.Context
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.rawport.UsbAccessoryRawPort
import com.starmicronics.stario10.internal.stardevicediscoverymanager.AccessoryDiscoveryManager

internal class UsbAccessoryPrinterSpec(private val port: UsbAccessoryRawPort, private val context: Context): AbstractPrinterSpec(port) {
    override val rawPort: UsbAccessoryRawPort
        get() = port

    override fun doConnect(timeout: Int) {
        // 1. Find Accessory
        val accessory = rawPort.accessory ?: AccessoryDiscoveryManager.findAccessory(rawPort.identifier, context)
        // With no accessory, the error is logged at info level and thrown before printerInfo or
        // emulation is assigned.
        if (accessory == null) {
            val e = StarIO10NotFoundException(StarIO10ErrorMessage.DeviceNotFound.errorMessage)
            LogHelper.getLogger(this).i { LogHelper.toMessage(e) }
            throw e
        }

        // The accessory's model string is matched as a product name, and emulation then comes from
        // the matched model.
        printerInfo = PrinterProfile.matchByProductName(accessory.model)
        emulation = printerInfo.model.emulation()
    }
}
