/*
 * Holds the printer's model, interface, current and update versions and serial number. It converts
 * them to a map that FirmwareClientInfo places in the firmware log JSON.
 */
package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware

internal class PrinterInfo(private val model: String,
                           private val connectedInterface: Int?,
                           private val currentVersion: String,
                           private val updateVersion: String,
                           private val productSerialNumber: String
) {

    internal fun toMap(): MutableMap<String, Any> {
        val map = mutableMapOf<String, Any>()

        map["model"] = model
        // A null interface is left out of the map instead of being written as a null value.
        connectedInterface?.let { map.put("connectedInterface", it)}
        map["currentVersion"] = currentVersion
        map["updateVersion"] = updateVersion
        map["productSerialNumber"] = productSerialNumber

        return map
    }
}
