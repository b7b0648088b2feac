/*
 * Holds the Bluetooth part of a printer detail. Address and device name stay null unless module
 * code sets them.
 */
package com.starmicronics.stario10

class StarPrinterInformationBluetooth {

    var address: String? = null
        internal set
    var deviceName: String? = null
        internal set

    override fun toString(): String {
        return "address : $address deviceName : $deviceName"
    }
}
