/*
 * Scans Bluetooth LE advertisements for one printer and returns its device, signal strength and
 * name. Matches from the scan callback reach the waiting caller through a blocking queue, and
 * discover waits on that queue up to the timeout. The scan is stopped in every outcome, including
 * an interrupted wait.
 */
package com.starmicronics.stario10.internal.starbledevicediscoverymanager

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.printerinformation.BluetoothLeInformation
import com.starmicronics.stario10.internal.stardevicediscoverymanager.DeviceDiscoveryManagerBase
import com.starmicronics.stario10.internal.util.TextUtils
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Finds one Bluetooth LE printer by scanning for it.
 */
internal class BleDeviceDiscoveryManager(private val context: Context) {
    /**
     * Scans until a peripheral matches [identifier] (its address or its name, or any peripheral
     * for the first-found identifier), then stops the scan. Throws StarIO10NotFoundException when
     * none is seen within [timeoutMs].
     */
    @SuppressLint("MissingPermission")
    fun discover(identifier: String, timeoutMs: Int): BluetoothLeInformation {
        // A missing adapter or scanner leaves this null, so no scan starts, the wait runs out and
        // StarIO10NotFoundException is thrown.
        val scanner = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.bluetoothLeScanner
        // Normalized once, so each advertised address is compared in the same form as the target.
        val target = TextUtils.normalizeMacAddress(identifier)
        // Several matches may be queued before the scan stops; only the first is taken.
        val found = LinkedBlockingQueue<ScanResult>()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val device = result.device
                // device.name may be null, and a null name never equals the identifier.
                if (DeviceDiscoveryManagerBase.isFirstFoundDevice(identifier) ||
                    TextUtils.normalizeMacAddress(device.address) == target || device.name == identifier
                ) {
                    found.offer(result)
                }
            }
        }
        scanner?.startScan(callback)
        val result = try {
            // Returns null when nothing arrives within timeoutMs; a zero or negative timeout
            // returns at once.
            found.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
        } finally {
            // Stopping in finally keeps an InterruptedException from poll from leaving the scan
            // running.
            scanner?.stopScan(callback)
        }
        if (result == null) {
            val exception = StarIO10NotFoundException(StarIO10ErrorMessage.DeviceNotFound.errorMessage)
            LogHelper.createEntry(this).info { LogHelper.formatError(exception) }
            throw exception
        }
        // The name from the scan record is preferred, falling back to the device's own name.
        return BluetoothLeInformation(result.device, result.rssi, result.scanRecord?.deviceName ?: result.device.name)
    }
}
