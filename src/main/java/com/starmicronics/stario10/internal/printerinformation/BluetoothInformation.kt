/*
 * Wraps a Bluetooth device handle as a data class value.
 */
package com.starmicronics.stario10.internal.printerinformation

import android.bluetooth.BluetoothDevice

internal data class BluetoothInformation(val device: BluetoothDevice)
