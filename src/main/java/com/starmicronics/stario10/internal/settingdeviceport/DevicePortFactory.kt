/*
 * Picks a DevicePortChannel implementation from a raw port's interface type. Only Bluetooth LE is
 * handled; any other type is logged and thrown as an unknown-state error.
 */
package com.starmicronics.stario10.internal.settingdeviceport

import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.rawport.BluetoothRawPort
import com.starmicronics.stario10.internal.rawport.RawPort

/**
 * The private constructor leaves the companion's create as the only entry point.
 */
internal class DevicePortFactory private constructor() {

    internal companion object Creator {
        fun create(port: RawPort): DevicePortChannel {
            return when (port.interfaceType) {
                InterfaceType.BluetoothLE -> {
                    // The cast assumes a Bluetooth LE port is a BluetoothRawPort; a port reporting
                    // that type from another class throws ClassCastException.
                    BluetoothLeDevicePort(port as BluetoothRawPort)
                }
                else -> {
                    val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage)
                    LogHelper.getLogger(this).error { LogHelper.describe(exception) }
                    throw exception
                }
            }
        }
    }
}
