/*
 * Finds USB printers attached in host mode and reports each one as a StarPrinter, polling in the
 * same way as accessory discovery. listDevices filters UsbManager's device list by vendor ID and
 * interface count. createPrinter reads each device's serial number, first requesting permission on
 * Android 10 and later, and falls back to the device's path name when there is no serial.
 * findDevice resolves an identifier back to a device by comparing it with those same values. A
 * SecurityException while building one printer skips only that device for the current pass.
 */
package com.starmicronics.stario10.internal.stardevicediscoverymanager

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.StarPrinterInformation
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.extension.getValidSerialNumber
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.printerinformation.UsbDeviceInformation
import com.starmicronics.stario10.internal.printerspec.PrinterProfile
import com.starmicronics.stario10.internal.printerspec.detectModelInformation
import com.starmicronics.stario10.internal.printerspec.emulationOf
import com.starmicronics.stario10.internal.util.CancellationToken
import com.starmicronics.stario10.internal.util.UsbPermissionRequester
import kotlinx.coroutines.delay

internal class DeviceDiscoveryManager(context: Context) : DeviceDiscoveryManagerBase(context) {

    companion object {
        private const val STAR_VENDOR_ID = 1305

        /**
         * Skips null entries, devices with no interfaces, and devices whose vendorId differs from
         * STAR_VENDOR_ID. Unlike the accessory listing, it checks no permission here, so
         * permission is handled later when the serial is read.
         */
        private fun listDevices(context: Context): List<UsbDevice> {
            val devices = mutableListOf<UsbDevice>()
            val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            val deviceList = manager.deviceList.values
            for (device in deviceList) {
                if (device == null) continue
                if (device.interfaceCount == 0) continue
                if (device.vendorId != STAR_VENDOR_ID) continue
                devices.add(device)
            }
            return devices
        }

        /**
         * On API 29 and later it requests permission but ignores the result. On those versions,
         * reading a serial number without permission can throw SecurityException. Earlier versions
         * make no request.
         */
        private fun extractIdentifier(device: UsbDevice, context: Context): String? {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Build.VERSION_CODES.Q = Android 10
                val permissionRequester = UsbPermissionRequester(context)
                permissionRequester.requestPermission(device)
            }
            return device.getValidSerialNumber()
        }

        /**
         * Matches the device path name as well, because createPrinter uses it as the identifier
         * when a device has no serial. A SecurityException from extractIdentifier is not caught
         * here and reaches the caller.
         */
        fun findDevice(identifier: String, context: Context): UsbDevice? {
            for (device in listDevices(context)) {
                val deviceName = device.deviceName
                val serialNumber = extractIdentifier(device, context)
                val isMatch =
                    isFirstFoundDevice(identifier) || identifier.compareTo(deviceName) == 0 || (serialNumber != null && identifier.compareTo(
                        serialNumber
                    ) == 0)
                if (isMatch) return device
            }
            return null
        }
    }

    override fun releaseDiscoveryResources() {
        if (context.getSystemService(Context.USB_SERVICE) == null) {
            val e = StarIO10IllegalHostDeviceStateException(
                StarIO10ErrorMessage.UsbUnavailable.errorMessage, StarIO10ErrorCode.UsbUnavailable
            )
            LogHelper.formatter.forClass(this).log { LogHelper.formatter.format(e) }
            throw e
        }
    }

    override suspend fun runDiscovery(
        callback: StarDeviceDiscoveryManager.Callback,
        cancellationToken: CancellationToken,
    ) {
        // When createPrinter throws SecurityException, only that device is skipped, and it is
        // tried again on the next pass. Every other device is still reported on each pass,
        // duplicates included, until the token is cancelled.
        while (true) {
            for (device in listDevices(context)) {
                try {
                    val printer = createPrinter(device)
                    callback.onPrinterFound(printer)
                } catch (e: SecurityException) {
                    //Ignore the device if permission was denied
                }
            }
            if (cancellationToken.isCancelled()) {
                callback.onDiscoveryFinished()
                return
            }
            delay(10)
        }
    }

    /**
     * A null productName becomes an empty string before model detection. The identifier precedence
     * matches what findDevice compares: serial first, then the device path name.
     */
    private fun createPrinter(device: UsbDevice): StarPrinter {
        val connectionSettings = StarConnectionSettings(InterfaceType.Usb)
        val printerInformation = StarPrinterInformation()
        printerInformation.usbDeviceInformation = UsbDeviceInformation(device)
        val serialNumber = extractIdentifier(device, context)
        if (serialNumber != null) {
            connectionSettings.identifier = serialNumber
            printerInformation.connectionIdentifier.usbSerialNumber = serialNumber
        } else {
            connectionSettings.identifier = device.deviceName
        }
        val modelDetectionInformation = PrinterProfile.detectModelInformation(device.productName.orEmpty())
        printerInformation.modelDetectionInformation = modelDetectionInformation
        printerInformation.model = modelDetectionInformation.model
        printerInformation.emulation = printerInformation.model.emulationOf

        return StarPrinter(printerInformation, connectionSettings, context)
    }
}
