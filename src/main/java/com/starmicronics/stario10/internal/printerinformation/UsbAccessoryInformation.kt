/*
 * Wraps a USB accessory and returns the same instance through accessoryValue.
 */
package com.starmicronics.stario10.internal.printerinformation

import android.hardware.usb.UsbAccessory

internal data class UsbAccessoryInformation(val accessory: UsbAccessory) {
    val accessoryValue: UsbAccessory
        get() = accessory
}
