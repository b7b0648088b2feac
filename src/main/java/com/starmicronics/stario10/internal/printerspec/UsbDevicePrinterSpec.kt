/*
 * Works out the model and emulation of a USB-attached printer on connect. It uses the device the
 * raw port already holds, or else looks it up by identifier with the given context. The device's
 * product name then decides the model, and the timeout is not used.
 */
package com.starmicronics.stario10.internal.printerspec

import android.content.Context
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.rawport.UsbRawPort
import com.starmicronics.stario10.internal.stardevicediscoverymanager.DeviceDiscoveryManager

internal class UsbDevicePrinterSpec(private val port: UsbRawPort, private val context: Context): AbstractPrinterSpec(port) {
    override val rawPort: UsbRawPort
        get() = port

    override fun doConnect(timeout: Int) {
        // 1. Find Device
        val usbDevice = rawPort.device ?: DeviceDiscoveryManager.findDevice(rawPort.identifier, context)
        val productName = usbDevice?.productName
        // A device without a product name cannot be matched, so it fails the same way as a missing
        // device.
        if (usbDevice == null || productName == null) {
            val e = StarIO10NotFoundException(StarIO10ErrorMessage.DeviceNotFound.errorMessage)
            // Logged at info level and thrown before printerInfo or emulation is assigned.
            LogHelper.getLogger(this).i { LogHelper.toMessage(e) }
            throw e
        }

        printerInfo = PrinterProfile.matchByProductName(productName)
        // Emulation comes from the profile of the model matched by product name.
        emulation = printerInfo.model.emulation()
    }
}
