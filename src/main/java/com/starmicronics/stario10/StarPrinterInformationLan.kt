/*
 * Holds the LAN part of a printer detail. The IP and MAC addresses stay null unless set
 * internally.
 */
package com.starmicronics.stario10

class StarPrinterInformationLan {

    var ipAddress: String? = null
        internal set
    var macAddress: String? = null
        internal set

    override fun toString(): String {
        return "ipAddress : $ipAddress macAddress : $macAddress"
    }
}
