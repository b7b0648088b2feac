/*
 * Holds a USB device and returns the same instance through deviceValue.
 */
package com.starmicronics.stario10.internal.printerinformation

import android.hardware.usb.UsbDevice

internal data class UsbDeviceInformation(val device: UsbDevice) {
    val deviceValue: UsbDevice
        get() = device
}
