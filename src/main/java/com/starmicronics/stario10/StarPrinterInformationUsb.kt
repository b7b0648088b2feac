/*
 * Holds the USB part of a printer detail. The port name and USB serial number stay null unless set
 * internally.
 */
package com.starmicronics.stario10

class StarPrinterInformationUsb {

    var portName: String? = null
        internal set
    var usbSerialNumber: String? = null
        internal set

    override fun toString(): String {
        return "portName : $portName usbSerialNumber : $usbSerialNumber"
    }
}
