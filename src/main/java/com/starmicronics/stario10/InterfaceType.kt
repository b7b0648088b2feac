/*
 * Lists the interfaces that connection settings and discovery choose between.
 */
package com.starmicronics.stario10

enum class InterfaceType {
    Bluetooth,
    BluetoothLE,
    Lan,
    Usb,
    Unknown
}
