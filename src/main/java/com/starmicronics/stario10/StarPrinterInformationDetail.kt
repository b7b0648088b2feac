/*
 * Groups the LAN, Bluetooth and USB parts of a printer detail. Each part starts empty and is
 * filled in by StarPrinterInformation.getDetail.
 */
package com.starmicronics.stario10

class StarPrinterInformationDetail {

    var lan = StarPrinterInformationLan()
        internal set
    var bluetooth = StarPrinterInformationBluetooth()
        internal set
    var usb = StarPrinterInformationUsb()
        internal set

    override fun toString(): String {
        return "lan : [ $lan ] bluetooth : [ $bluetooth ] usb : [ $usb ]"
    }
}
