/*
 * Works out the model and emulation of a LAN printer on connect. It uses printer information the
 * raw port already holds, or otherwise searches the network for the identifier within the timeout.
 */
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.internal.rawport.LanRawPort
import com.starmicronics.stario10.internal.stardevicediscoverymanager.NetworkPrinterDiscoverer

internal class PortPrinterSpec(private val port: LanRawPort): AbstractPrinterSpec(port) {
    override val rawPort: LanRawPort
        get() = port

    override fun doConnect(timeout: Int) {
        val deviceInfo = rawPort.printerInfo ?: NetworkPrinterDiscoverer.findPrinter(rawPort.identifier, timeout)
        var modelInformation = PrinterProfile.matchByDeviceModel(deviceInfo.deviceModel)
        // Some models share a device-model string and are told apart only by name detail. For
        // those, the match is redone on the extended name, and a missing name detail is matched as
        // an empty string.
        val isDetectModelByExModelName = modelInformation.model.isDetectModelByExModelName()
        if (isDetectModelByExModelName) {
            modelInformation = PrinterProfile.matchByExModelName(deviceInfo.nameDetail ?: "")
        }

        printerInfo = modelInformation
        // Emulation always follows the final matched model, so the extended-name match, when used,
        // decides it.
        emulation = printerInfo.model.emulation()
    }
}
