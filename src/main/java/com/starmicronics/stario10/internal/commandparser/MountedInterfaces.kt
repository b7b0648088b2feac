/*
 * Holds flags for a printer's mounted interfaces and features. The string constructor splits a
 * comma-separated list and sets one has-flag for each recognised token. It sets only the ten
 * has-flags, so the is-flags and the paper flags stay false. Two derived properties summarise the
 * flags for callers.
 */
package com.starmicronics.stario10.internal.commandparser

private const val USB_B = "USB-B"
private const val USB_A_MFI = "USB-A"
private const val USB_A_AOA = "USB-A-AOA"
private const val USB_C = "USB-C"
private const val USB_C_MFI = "USB-C-I"
private const val USB_C_AOA = "USB-C-AOA"
private const val BT_EMBEDDED = "BT-I"
private const val BT_ATTACHED = "BT"
private const val ETHERNET = "ETHERNET"
private const val WIRELESS_LAN = "WLAN"

internal data class MountedInterfaces(
    var hasUsbB: Boolean = false,
    var hasUsbA_mfi: Boolean = false,
    var hasUsbA_aoa: Boolean = false,
    var hasUsbC: Boolean = false,
    var hasUsbC_mfi: Boolean = false,
    var hasUsbC_aoa: Boolean = false,
    var hasBluetooth: Boolean = false,
    var hasBluetoothNoMfi: Boolean = false,
    var hasEthernet: Boolean = false,
    var hasWirelessLan: Boolean = false,
    var isEthernet: Boolean = false,
    var isPoE: Boolean = false,
    var isWiFi: Boolean = false,
    var isWiFiBT: Boolean = false,
    var isUsb: Boolean = false,
    var isBluetooth: Boolean = false,
    var isBluetoothLE: Boolean = false,
    var isDarkModel: Boolean = false,
    var paperCutter: Boolean = false,
    var paperTag: Boolean = false,
) {
    /**
     * True only for USB-B, USB-A-AOA, USB-C or USB-C-AOA; the flags set by the USB-A and USB-C-I
     * tokens are not counted here.
     */
    val hasAnyUsb: Boolean
        get() = listOf(
            hasUsbB,
            hasUsbA_aoa,
            hasUsbC,
            hasUsbC_aoa
        ).any { it }

    /**
     * Uses data-class equality against the all-false default, so it is true as soon as any one of
     * the twenty flags is set.
     */
    val isNonDefault: Boolean
        get() = this != MountedInterfaces()

    constructor(interfaceString: String) : this() {
        // Tokens must match exactly, so unknown tokens, case differences and surrounding spaces
        // are ignored. An empty string sets nothing, and a repeated token just sets the same flag
        // again.
        val array = interfaceString.split(",")
        for (interfaceType in array) {
            when (interfaceType) {
                USB_B -> hasUsbB = true
                USB_A_MFI -> hasUsbA_mfi = true
                USB_A_AOA -> hasUsbA_aoa = true
                USB_C -> hasUsbC = true
                USB_C_MFI -> hasUsbC_mfi = true
                USB_C_AOA -> hasUsbC_aoa = true
                BT_EMBEDDED -> hasBluetooth = true
                BT_ATTACHED -> hasBluetoothNoMfi = true
                ETHERNET -> hasEthernet = true
                WIRELESS_LAN -> hasWirelessLan = true
            }
        }
    }
}
