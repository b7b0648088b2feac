/*
 * Lists paired Bluetooth devices whose address starts with one of a fixed set of prefixes, and
 * turns them into printer objects. Discovery rescans the bonded set every 10 ms and reports each
 * matching device until the token is cancelled, then signals completion once. findDevice searches
 * the same filtered list to resolve an identifier to a device. releaseDiscoveryResources throws a
 * BluetoothUnavailable error when there is no adapter, the adapter is disabled, or the Bluetooth
 * permission for the running Android version is denied.
 */
package com.starmicronics.stario10.internal.stardevicediscoverymanager

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.StarPrinterInformation
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.printerinformation.BluetoothInformation
import com.starmicronics.stario10.internal.printerspec.PrinterProfile
import com.starmicronics.stario10.internal.printerspec.detectModelDetectionInformation
import com.starmicronics.stario10.internal.printerspec.emulationFor
import com.starmicronics.stario10.internal.util.CancellationToken
import com.starmicronics.stario10.internal.util.TextUtils
import kotlinx.coroutines.delay

internal class BluetoothDiscoveryManager(context: Context) : DeviceDiscoveryManagerBase(context) {
    companion object {
        // Printer Bluetooth OUI prefixes.
        private val printerOuiPrefixes = listOf(
            "00:15:0E",
            "1C:B8:57",
            "00:12:F3",
            "8C:DE:52",
            "34:81:F4",
            "00:11:62"
        )

        @SuppressLint("MissingPermission")
        private fun findBondedPrinters(): List<BluetoothDevice> {
            // Keeps the iteration order of the adapter's bonded set, and is empty when no paired
            // device matches.
            var devices = mutableListOf<BluetoothDevice>()

            for (device in BluetoothAdapter.getDefaultAdapter().bondedDevices) {
                if (matchesPrinterOui(device)) {
                    devices.add(device)
                }
            }

            return devices
        }
        private fun matchesPrinterOui(device: BluetoothDevice): Boolean {
            if (device.address == null) {
                return false
            }

            // The first eight characters are the three-byte prefix: for example,
            // "1C:B8:57:01:02:03" yields "1C:B8:57", which is in the list.
            val macOui = device.address.substring(0, 8)

            return printerOuiPrefixes.contains(macOui)
        }

        @SuppressLint("MissingPermission")
        fun findDevice(identifier: String): BluetoothDevice? {
            // Each candidate address is normalized the same way, so differently written MAC
            // addresses compare equal; the device name is compared against this normalized value,
            // not the raw identifier.
            val normalizedIdentifier = TextUtils.normalizeMacAddress(identifier)

            for (device in findBondedPrinters()) {
                val normalizedAddress = TextUtils.normalizeMacAddress(device.address)
                val name = device.name ?: ""
                // When this is true, the first bonded printer is returned whatever its address or
                // name; otherwise the first match by address or name wins, and null means nothing
                // matched.
                val isFirstFoundDevice = DeviceDiscoveryManagerBase.isFirstFoundDevice(identifier)

                if ((normalizedIdentifier == normalizedAddress) || isFirstFoundDevice || (normalizedIdentifier == name)) {
                    return device
                }
            }

            return null
        }
    }

    override suspend fun runDiscovery(callback: StarDeviceDiscoveryManager.Callback, cancellationToken: CancellationToken) {
        while (true) {
            // Every pass reports all matching devices again, so the callback gets the same printer
            // many times until cancellation.
            findBondedPrinters().forEach { device ->
                val printer = toPrinter(device)

                callback.onPrinterFound(printer)
            }

            // Cancellation is checked only after the first discovery pass
            if (cancellationToken.isCancelled()) {
                break
            }

            delay(10L)
        }

        callback.onDiscoveryFinished()
    }

    override fun releaseDiscoveryResources() {
        val exception = StarIO10IllegalHostDeviceStateException(StarIO10ErrorMessage.BluetoothUnavailable.errorMessage, StarIO10ErrorCode.BluetoothUnavailable)
        val adapter = BluetoothAdapter.getDefaultAdapter()

        if (adapter == null || !adapter.isEnabled()) {
            LogHelper.logger(this).debug { LogHelper.format(exception) }

            throw exception
        }

        // From Android 12, the runtime BLUETOOTH_CONNECT permission is checked; earlier versions
        // check the legacy BLUETOOTH permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED) {
                LogHelper.logger(this).debug { LogHelper.format(exception) }

                throw exception
            }
        } else if (context.checkSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_DENIED) {
            LogHelper.logger(this).debug { LogHelper.format(exception) }

            throw exception
        }
    }

    private fun toPrinter(device: BluetoothDevice): StarPrinter {
        // The normalized address is used both as the connection identifier and as the stored
        // bluetoothAddress.
        val identifier = TextUtils.normalizeMacAddress(device.address)

        val connectionSettings = StarConnectionSettings(InterfaceType.Bluetooth, identifier)
        val information = StarPrinterInformation()

        information.bluetoothInformation = BluetoothInformation(device)
        information.connectionIdentifier.bluetoothAddress = identifier

        val name = device.name

        // The model comes only from the device name, which may be null; the emulation is derived
        // from the model, so the model must be assigned first.
        val modelDetectionInformation = PrinterProfile.detectModelDetectionInformation(name)

        information.modelDetectionInformation = modelDetectionInformation
        information.model = modelDetectionInformation.model
        information.emulation = information.model.emulationFor()

        return StarPrinter(information, connectionSettings, context)
    }
}
