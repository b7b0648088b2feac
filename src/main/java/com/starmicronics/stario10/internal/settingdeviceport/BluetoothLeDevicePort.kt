/*
 * Binds the device-port behaviour to a Bluetooth LE raw port, exposes that port with its narrower
 * type and adds no wait after prepare.
 */
package com.starmicronics.stario10.internal.settingdeviceport

import com.starmicronics.stario10.internal.rawport.BluetoothRawPort

internal class BluetoothLeDevicePort(private val bluetoothPort: BluetoothRawPort) :
    AbstractDevicePort(rawPort = bluetoothPort) {
    override fun waitForTimeout(timeout: Int) {
    }

    override val rawPort: BluetoothRawPort
        get() = bluetoothPort
}
