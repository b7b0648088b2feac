/*
 * Picks the raw port implementation for an interface type and target type. SettingDevice targets
 * accept only BluetoothLE, which gets an AtServiceRawPort. Every other target maps Usb, Lan and
 * Bluetooth to their own ports. Any other combination is logged and thrown as an argument
 * exception.
 */
package com.starmicronics.stario10.internal.rawport

import android.content.Context
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10ArgumentException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.stardevicediscoverymanager.AccessoryDiscoveryManager

internal class RawPortFactory {
    companion object {
        internal fun create(interfaceType: InterfaceType, identifier: String, context: Context, targetType: TargetType): RawPort {
            return when (targetType) {
                // Setting-device access is supported over BluetoothLE alone; Usb, Lan or Bluetooth
                // with this target type throws.
                TargetType.SettingDevice -> when (interfaceType) {
                    InterfaceType.BluetoothLE -> {
                        AtServiceRawPort(identifier, context)
                    }
                    else -> {
                        StarIO10ArgumentException(StarIO10ErrorMessage.NotSupportedInterface.errorMessage)
                            .also { LogHelper.getLogger(this).log { LogHelper.formatError(it) } }
                            .let { throw it }
                    }
                }
                else -> when (interfaceType) {
                    InterfaceType.Usb -> {
                        // An identifier that matches a USB accessory gets a UsbAccessoryRawPort
                        // with the found accessory already assigned. Without a match it falls back
                        // to UsbRawPort.
                        val accessory = AccessoryDiscoveryManager.findAccessory(identifier, context)
                        if (accessory != null) {
                            val port = UsbAccessoryRawPort(identifier, context)
                            port.accessory = accessory
                            port
                        } else {
                            UsbRawPort(identifier, context)
                        }
                    }
                    InterfaceType.Lan -> {
                        LanRawPort(identifier)
                    }
                    InterfaceType.Bluetooth -> {
                        BluetoothPort(identifier)
                    }
                    else -> {
                        // This branch catches interface types outside Usb, Lan and Bluetooth for
                        // non-setting targets, BluetoothLE among them.
                        StarIO10ArgumentException(StarIO10ErrorMessage.NotSupportedInterface.errorMessage)
                            .also { LogHelper.getLogger(this).log { LogHelper.formatError(it) } }
                            .let { throw it }
                    }
                }
            }
        }
    }
}
