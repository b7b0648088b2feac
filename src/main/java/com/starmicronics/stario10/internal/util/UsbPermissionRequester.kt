/*
 * Asks Android for USB permission on a device or accessory and blocks until permission is granted,
 * the wait is cancelled or it times out. Requests are throttled across all instances through
 * shared companion state. lastRequestTimeMillis keeps a new system request from being sent within
 * permissionWaitMillis of the last one, and an entry in pendingReceivers under the device key also
 * blocks a new request. A throttled caller does not wait and only gets the current permission
 * state.
 */
package com.starmicronics.stario10.internal.util

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

internal class UsbPermissionRequester(
    private val context: Context,
    requestTimeout: Int = defaultTimeoutMillis
) {

    private var cancelled: Boolean = false

    /**
     * A negative timeout clamps to 0, which ends the wait after the first 100 ms sleep.
     */
    private val timeoutMillis: Long = if (requestTimeout < 0) { 0 } else { requestTimeout.toLong() }

    private fun hasPermission(device: Any): Boolean {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager? ?: return false

        return when (device) {
            is UsbDevice -> usbManager.hasPermission(device)
            is UsbAccessory -> usbManager.hasPermission(device)
            else -> false
        }
    }

    private fun requestAndAwait(device: Any): Boolean {
        // Cleared on each call, so cancel() only takes effect while a wait is in progress.
        cancelled = false

        if (!hasPermission(device)) {
            val deviceKey = getDeviceKey(device)
            var permissionExclusionLockActive = false

            synchronized(pendingReceivers) {
                val permissionIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    Intent(usbPermissionAction),
                    PendingIntent.FLAG_IMMUTABLE
                )

                if (pendingReceivers[deviceKey] == null) {
                    // Example: a request at time t blocks the next one until t + 3001 ms, because
                    // the gap must exceed permissionWaitMillis.
                    if (permissionWaitMillis < System.currentTimeMillis() - lastRequestTimeMillis) {
                        lastRequestTimeMillis = System.currentTimeMillis()

                        sendPermissionRequest(device, permissionIntent)
                    } else {
                        permissionExclusionLockActive = true
                    }
                } else {
                    // When an entry exists and the wait has passed, every registered receiver is
                    // unregistered and the throttle is reset, but this caller still does not wait.
                    if (permissionWaitMillis < System.currentTimeMillis() - lastRequestTimeMillis) {
                        lastRequestTimeMillis = 0

                        pendingReceivers.values.forEach {
                            context.unregisterReceiver(it)
                        }
                        pendingReceivers.clear()
                    }
                    permissionExclusionLockActive = true
                }
            }

            val start = System.currentTimeMillis()

            while (!hasPermission(device)) {
                // A throttled caller skips the wait entirely and falls through to the final
                // permission check.
                if (permissionExclusionLockActive) {
                    break
                }

                try {
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    // An interrupt is treated as a cancel, which ends the wait at the check below.
                    cancelled = true
                }

                if (cancelled ||
                    hasPermission(device) ||
                    (timeoutMillis < System.currentTimeMillis() - start)
                ) {
                    if (hasPermission(device)) {
                        // A grant clears the throttle, so the next request for any device can be
                        // sent at once.
                        lastRequestTimeMillis = 0
                    }

                    synchronized(pendingReceivers) {
                        pendingReceivers.remove(deviceKey)
                    }
                    break
                }
            }
        }

        return hasPermission(device)
    }

    fun requestPermission(device: UsbDevice) = requestAndAwait(device)

    fun requestPermission(accessory: UsbAccessory) = requestAndAwait(accessory)

    private fun getDeviceKey(device: Any) = when (device) {
        is UsbDevice -> device.deviceName

        is UsbAccessory -> device.model

        else -> ""
    }

    private fun sendPermissionRequest(device: Any, intent: PendingIntent) {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager? ?: return

        when (device) {
            is UsbDevice -> {
                usbManager.requestPermission(device, intent)
            }

            is UsbAccessory -> {
                usbManager.requestPermission(device, intent)
            }
        }
    }

    fun cancel() {
        cancelled = true
    }

    companion object {
        private const val usbPermissionAction = "com.starmicronics.stario10.USB_PERMISSION"
        private const val defaultTimeoutMillis = 5000
        private const val permissionWaitMillis = 3000

        private var lastRequestTimeMillis: Long = 0
        private val pendingReceivers = hashMapOf<String, BroadcastReceiver>()
    }
}
