package com.starmicronics.stario10.internal.autoswitchinterface

import com.starmicronics.stario10.internal.util.TextUtils

/**
 * This class is used to store connection identifiers for a printer.
 * It is used to match printers across different connection interfaces.
 * The class is used to store the MAC address, WLAN MAC address, Bluetooth address, and USB serial number of the printer.
 */
internal class ConnectionIdentifier {
    companion object {
        /* The format of the identifier used when some connection identifiers are not available (i.e. not provided by the printer). */
        const val UNAVAILABLE_FORMAT = "Unavailable__DefinedByStar"

        /**
         * Two nulls, or two UNAVAILABLE_FORMAT placeholders, never count as a match, so printers
         * that both lack an address are not treated as the same device.
         */
        private fun isSameIdentifier(identifier1: String?, identifier2: String?): Boolean {
            return identifier1 != null && identifier2 != null && identifier1 == identifier2 && identifier1 != UNAVAILABLE_FORMAT && identifier2 != UNAVAILABLE_FORMAT
        }
    }

    /** The specified identifier for the connection. */
    var specifiedIdentifier: String? = null
    /* The MAC Address of the connection, or the default "Unavailable" format as per the UNAVAILABLE_FORMAT constant. */
    var macAddress: String? = null
    /* The WLAN MAC Address of the connection, or the default "Unavailable" format as per the UNAVAILABLE_FORMAT constant. */
    var wlanMacAddress: String? = null
    /* The Bluetooth Address of the connection, or the default "Unavailable" format as per the UNAVAILABLE_FORMAT constant. */
    var bluetoothAddress: String? = null
    /* The USB serial number of the connection, or the default "Unavailable" format as per the UNAVAILABLE_FORMAT constant.  */
    var usbSerialNumber: String? = null

    /**
     * Only the three MAC-style addresses are normalized; the USB serial number and specified
     * identifier are compared exactly as stored. Null fields are left null.
     */
    fun normalizeAddresses() {
        macAddress?.let{ macAddress = TextUtils.normalizeMacAddress(it) }
        wlanMacAddress?.let { wlanMacAddress = TextUtils.normalizeMacAddress(it) }
        bluetoothAddress?.let { bluetoothAddress = TextUtils.normalizeMacAddress(it) }
    }

    /**
     * True only when all five fields are set; a placeholder value still counts as set here.
     */
    fun isComplete(): Boolean {
        return specifiedIdentifier != null && macAddress != null  && wlanMacAddress != null && bluetoothAddress != null && usbSerialNumber != null
    }

    /**
     * One equal, available address on any interface is enough to match, so the same printer is
     * recognised whichever interface it was seen on.
     */
    fun matchesAddresses(information: ConnectionIdentifier): Boolean {
        return isSameIdentifier(macAddress, information.macAddress)
                || isSameIdentifier(wlanMacAddress, information.wlanMacAddress)
                || isSameIdentifier(bluetoothAddress, information.bluetoothAddress)
                || isSameIdentifier(usbSerialNumber, information.usbSerialNumber)
    }

    fun matchesSpecifiedIdentifier(information: ConnectionIdentifier): Boolean {
        return isSameIdentifier(specifiedIdentifier, information.specifiedIdentifier)
    }
}
