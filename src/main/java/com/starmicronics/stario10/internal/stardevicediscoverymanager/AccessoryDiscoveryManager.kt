/*
 * Finds USB printers attached in accessory mode and reports each one as a StarPrinter through the
 * discovery callback. runDiscovery repeatedly lists the accessories whose manufacturer matches and
 * whose permission was granted, then builds a printer for each with createPrinter. createPrinter
 * sets the connection identifier to the serial without its prefix, or to the model when there is
 * no such serial. findAccessory later matches an identifier against those same two values, so a
 * printer that discovery reported can be found again. releaseDiscoveryResources only checks that
 * the USB service exists.
 */
package com.starmicronics.stario10.internal.stardevicediscoverymanager

import android.content.Context
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.StarPrinterInformation
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.printerinformation.UsbAccessoryInformation
import com.starmicronics.stario10.internal.printerspec.PrinterProfile
import com.starmicronics.stario10.internal.printerspec.detectModelInformation
import com.starmicronics.stario10.internal.printerspec.emulationOf
import com.starmicronics.stario10.internal.util.CancellationToken
import com.starmicronics.stario10.internal.util.UsbPermissionRequester
import kotlinx.coroutines.delay

internal class AccessoryDiscoveryManager(context: Context) : DeviceDiscoveryManagerBase(context) {

    companion object {
        private const val STAR_MANUFACTURER = "STAR"
        private const val STAR_MICRONICS_MANUFACTURER = "Star Micronics"
        private const val PRINTER_SERIAL_PREFIX = "PrSrN="
        private const val USB_SERIAL_PREFIX = "UsSrN="

        /**
         * Keeps only accessories that have one of the two manufacturer strings and for which
         * requestPermission returned true. A null accessoryList gives an empty list. Permission is
         * requested again for each matching accessory on every call, which includes every polling
         * pass.
         */
        private fun listAccessories(context: Context): List<UsbAccessory> {
            val accessories = ArrayList<UsbAccessory>()
            val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            val accessList: Array<UsbAccessory> = manager.accessoryList ?: return emptyList()
            for (accessory in accessList) {
                if (accessory.manufacturer == STAR_MANUFACTURER || accessory.manufacturer == STAR_MICRONICS_MANUFACTURER) {
                    val permissionRequester = UsbPermissionRequester(context)
                    if (permissionRequester.requestPermission(accessory)) {
                        accessories.add(accessory)
                    }
                }
            }
            return accessories
        }

        /**
         * Example: the serial "UsSrN=ABC123" gives "ABC123". A serial without that prefix, or a
         * null serial, gives null, so the caller falls back to the model.
         */
        private fun extractIdentifier(accessory: UsbAccessory): String? {
            @Suppress("RedundantIf")
            val serial = accessory.serial ?: return null
            return if (serial.startsWith(USB_SERIAL_PREFIX)) serial.substring(USB_SERIAL_PREFIX.length) else null
        }

        /**
         * Walks the accessories in listAccessories order and returns the first match. Returns null
         * when nothing matches or when no accessory passed the manufacturer and permission filter.
         */
        fun findAccessory(identifier: String, context: Context): UsbAccessory? {
            for (accessory in listAccessories(context)) {
                val model = accessory.model
                val serialNumber = extractIdentifier(accessory)
                // Any identifier for which isFirstFoundDevice is true matches the first Star
                // accessory found, whatever its model or serial. Otherwise the identifier must
                // equal the model exactly or the serial with the "UsSrN=" prefix removed.
                val isMatch = isFirstFoundDevice(identifier) || identifier.compareTo(model) == 0 ||
                        (serialNumber != null && identifier.compareTo(serialNumber) == 0)
                if (isMatch) {
                    return accessory
                }
            }
            return null;
        }
    }

    /**
     * Releases nothing. When the USB system service is null, it logs and throws
     * StarIO10IllegalHostDeviceStateException with UsbUnavailable, and otherwise it returns
     * normally.
     */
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
        // Cancellation is checked only after a full pass, so at least one pass is always reported,
        // even if the token was already cancelled. The same accessory is reported again on every
        // pass, about every 10 ms, so callbacks receive duplicates. The suspending delay also lets
        // coroutine cancellation end the loop.
        while (true) {
            for (accessory in AccessoryDiscoveryManager.listAccessories(context)) {
                val printer = createPrinter(accessory)
                callback.onPrinterFound(printer)
            }
            if (cancellationToken.isCancelled()) {
                callback.onDiscoveryFinished()
                return
            }
            delay(10)
        }
    }

    /**
     * Uses the stripped serial as the identifier when one exists and the model otherwise, the same
     * values findAccessory compares against. The emulation is derived from the detected model, so
     * it must be assigned after the model.
     */
    private fun createPrinter(accessory: UsbAccessory): StarPrinter {
        val connectionSettings = StarConnectionSettings(InterfaceType.Usb)
        val printerInformation = StarPrinterInformation()
        printerInformation.usbAccessoryInformation = UsbAccessoryInformation(accessory)

        val serialNumber: String? = extractIdentifier(accessory)
        if (serialNumber != null) {
            connectionSettings.identifier = serialNumber
            printerInformation.connectionIdentifier.usbSerialNumber = serialNumber
        } else {
            connectionSettings.identifier = accessory.model
        }

        val modelDetectionInformation = PrinterProfile.detectModelInformation(accessory.model)

        printerInformation.modelDetectionInformation = modelDetectionInformation
        printerInformation.model = modelDetectionInformation.model
        printerInformation.emulation = printerInformation.model.emulationOf

        return StarPrinter(printerInformation, connectionSettings, context)
    }
}
