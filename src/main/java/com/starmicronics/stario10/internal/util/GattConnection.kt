package com.starmicronics.stario10.internal.util

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Range
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * One GATT connection to a Bluetooth LE peripheral. Each operation waits for its callback, and
 * notified bytes are kept in a buffer for the read functions.
 */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION")
internal class GattConnection(private val device: BluetoothDevice, private val context: Context) {
    private var gatt: BluetoothGatt? = null
    private val received = BoundedBuffer<Byte>()
    /**
     * Starts already counted down, so nothing blocks until await arms a fresh latch.
     */
    private var pending = CountDownLatch(0)
    private var succeeded = false

    /**
     * Bytes one write may carry: the default ATT MTU of 23 less its 3-byte header.
     */
    val mtuSize: Int = 20

    val services: List<BluetoothGattService>?
        get() = gatt?.services

    private val callback = object : BluetoothGattCallback() {
        // Any state change releases the waiter. Only a change to connected with GATT_SUCCESS
        // counts as success, so a disconnect ends the wait as a failure.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            finish(status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = finish(status == BluetoothGatt.GATT_SUCCESS)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            finish(status == BluetoothGatt.GATT_SUCCESS)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            finish(status == BluetoothGatt.GATT_SUCCESS)

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Notified bytes are appended in arrival order, and takeBytes, readBytes and readRange
            // read them later.
            characteristic.value?.let { received.addAll(it.toList()) }
        }
    }

    private fun finish(success: Boolean) {
        succeeded = success
        pending.countDown()
    }

    /**
     * Arms the wait before starting the operation, since its callback may come at once; throws
     * when the operation cannot start, fails, or gets no answer within [timeout] ms.
     */
    private fun await(timeout: Int, operation: () -> Boolean) {
        pending = CountDownLatch(1)
        // Reset so a result left over from an earlier operation cannot pass as this one's.
        succeeded = false
        // Checks run in order. A start that fails throws without waiting, and a timeout throws
        // even if succeeded was set.
        if (!operation() || !pending.await(timeout.toLong(), TimeUnit.MILLISECONDS) || !succeeded) {
            throw IOException("GATT operation failed")
        }
    }

    fun connect(timeout: Int) = await(timeout) {
        // autoConnect is false, so this is a direct connection attempt, bounded by the timeout.
        gatt = device.connectGatt(context, false, callback)
        gatt != null
    }

    fun awaitServiceDiscovery(timeout: Int) = await(timeout) { gatt?.discoverServices() == true }

    /**
     * Throws when [service] lacks one of the characteristics in [ids].
     */
    fun verifyCharacteristics(ids: List<UUID>, service: BluetoothGattService) {
        ids.forEach { service.getCharacteristic(it) ?: throw IOException("Characteristic $it not found") }
    }

    /**
     * Turns on notifications for each characteristic and writes its client configuration
     * descriptor.
     */
    fun enableNotifications(characteristics: List<BluetoothGattCharacteristic>, timeout: Int) {
        characteristics.forEach { characteristic ->
            val descriptor = characteristic.getDescriptor(CLIENT_CONFIGURATION_UUID)
            await(timeout) {
                // setCharacteristicNotification only enables delivery on this side. The descriptor
                // write tells the peripheral, and its callback ends the wait. A missing descriptor
                // fails before any write.
                gatt?.setCharacteristicNotification(characteristic, true) == true && descriptor != null &&
                    gatt?.writeDescriptor(descriptor.also { it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE }) == true
            }
        }
    }

    fun writeCharacteristic(data: List<Byte>, characteristic: BluetoothGattCharacteristic, timeout: Int) = await(timeout) {
        // Sends data as a single write with no splitting, and mtuSize gives the 20-byte limit per
        // write.
        characteristic.value = data.toByteArray()
        gatt?.writeCharacteristic(characteristic) == true
    }

    /**
     * Returns up to [size] received bytes and removes them.
     */
    fun takeBytes(size: Int): List<Byte> = received.take(size).toList()

    /**
     * Returns up to [size] received bytes and leaves them in place.
     */
    fun readBytes(size: Int): List<Byte> = received.peek(size).toList()

    fun readRange(range: Range<Int>): List<Byte> = received.takeRange(range).toList()

    /**
     * Safe to call when nothing is connected.
     */
    fun disconnect() {
        gatt?.disconnect()
        // close releases the client after disconnect. Nulling gatt makes a second call do nothing,
        // and clearing received keeps old bytes out of the next connection.
        gatt?.close()
        gatt = null
        received.clear()
    }

    private companion object {
        val CLIENT_CONFIGURATION_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
    }
}
