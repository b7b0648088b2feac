package com.starmicronics.stario10.internal.rawport

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Context
import android.util.Range
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.printerinformation.BluetoothLeInformation
import com.starmicronics.stario10.internal.starbledevicediscoverymanager.BleDeviceDiscoveryManager
import com.starmicronics.stario10.internal.util.GattConnection
import com.starmicronics.stario10.internal.util.StopWatch
import com.starmicronics.stario10.internal.util.TextUtils
import java.util.UUID

/**
 * Raw port that talks to a printer over Bluetooth LE through the GATT service selected by
 *  [service], writing to its write characteristic and receiving data through its notify
 *  characteristic.
 */
internal abstract class BluetoothRawPort(
    service: ServiceType,
    identifier: String,
    private val context: Context,
) : BaseRawPort(identifier) {

    /**
     * Returns a value indicating the interface using which the [RawPort] instance communicates.
     */
    override val interfaceType: InterfaceType
        get() = InterfaceType.BluetoothLE

    /**
     * A list of identifying strings associated with the [RawPort] instance.
     */
    override val deviceInfo: List<String>
        get() {
            // The identifier always comes first; the normalized address is added only once the
            // printer has been discovered.
            val output = mutableListOf<String>()
            output.add(identifier)

            printerInformation?.also {
                // Formatting the Bluetooth address appropriately
                val address = TextUtils.normalizeMacAddress(it.device.address)
                output.add(address)
            }

            return output
        }

    private val serviceUuid: UUID
    private val writeCharUuid: UUID
    private val notifyCharUuid: UUID
    private lateinit var writeCharacteristic: BluetoothGattCharacteristic
    // Created anew on every open from the discovered device
    private lateinit var bluetoothGattControl: GattConnection

    var printerInformation: BluetoothLeInformation? = null

    /**
     * Checks that Bluetooth is usable before a connection is opened.
     */
    override fun prepareOpen() = ensureBluetoothEnabled()

    /**
     * Ensures that Bluetooth connectivity on the device is operational, throws an exception if it is
     *  not.
     */
    private fun ensureBluetoothEnabled() {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        // A missing adapter is treated the same as one that is switched off.
        if (bluetoothAdapter == null || bluetoothAdapter.state != BluetoothAdapter.STATE_ON) {
            val exception = StarIO10IllegalHostDeviceStateException(
                StarIO10ErrorMessage.BluetoothUnavailable.errorMessage,
                StarIO10ErrorCode.BluetoothUnavailable
            )
            LogHelper.getLogger(this).error { LogHelper.describe(exception) }
            throw exception
        }
    }

    /**
     * Ends the connection by disconnecting the GATT connection.
     */
    override fun onClose() = bluetoothGattControl.disconnect()

    /**
     * Reads up to [size] bytes received from the GATT connection.
     */
    override fun readImpl(size: Int): List<Byte> = bluetoothGattControl.takeBytes(size)

    /**
     * Reads up to [size] bytes received from the GATT connection.
     */
    override fun peekImpl(size: Int): List<Byte> {
        return bluetoothGattControl.readBytes(size)
    }

    /**
     * Reads a number of received bytes within [range] from the GATT connection.
     */
    override fun readRangeImpl(range: Range<Int>): List<Byte> {
        return bluetoothGattControl.readRange(range)
    }

    /**
     * Looks up the peripheral matching [identifier] within the given timeout.
     */
    private fun discoverPrinter(identifier: String, timeoutMilliseconds: Int): BluetoothLeInformation {
        val starBluetoothDiscovery = BleDeviceDiscoveryManager(context)
        return starBluetoothDiscovery.discover(identifier, timeoutMilliseconds)
    }

    /**
     * Discovers the peripheral once and keeps its information for later opens.
     */
    override fun openTransport(timeout: Int) {
        // Discovery runs only while no information is held; later opens reuse the found device and
        // skip the scan.
        if (printerInformation == null) {
            printerInformation = discoverPrinter(identifier, timeout)
        }
    }

    /**
     * Writes the supplied data in chunks of the connection's MTU size. Fails when the whole
     *  write takes longer than [timeout].
     */
    override fun writeBytesImpl(data: List<Byte>, timeout: Int) {
        val stopWatch = StopWatch().apply{ startIfStopped() }
        try {
            // Each chunk is at most mtuSize bytes, so 50 bytes with an mtuSize of 20 go out as
            // chunks of 20, 20 and 10; an empty list writes nothing and returns normally.
            data.chunked(bluetoothGattControl.mtuSize).forEach {
                bluetoothGattControl.writeCharacteristic(it, writeCharacteristic, timeout)

                // The timeout bounds the whole write, not each chunk; it is checked only after a
                // chunk completes, so a write can run past it by up to one chunk's duration before
                // failing.
                if (stopWatch.elapsedMillis.toInt() > timeout) {
                    throw StarIO10Exception("")
                }
            }
        }
        // Any failure, including the timeout above, is reported as a write failure
        catch (e: Exception) {
            val exception = StarIO10CommunicationException(StarIO10ErrorMessage.WriteFailed.errorMessage)
            LogHelper.getLogger(this).error { LogHelper.describe(exception) }
            throw exception
        }
    }

    /**
     * Connects to the discovered peripheral, discovers its services, checks the expected
     *  characteristics, enables notifications and keeps the write characteristic. Any failure
     *  closes the connection again and is reported as an open failure.
     */
    override fun waitForOpen(timeout: Int) {
        val stopWatch = StopWatch().apply{ startIfStopped() }

        // openTransport must have stored the printer information before this runs; otherwise the
        // port is in an unexpected state.
        val localPrinterInformation = printerInformation
            ?: run {
                val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage)
                LogHelper.getLogger(this).error { LogHelper.describe(exception) }
                throw exception
            }

        try {
            // A new connection object is built on every open, replacing the one from any earlier
            // open.
            bluetoothGattControl = GattConnection(localPrinterInformation.device, context)
            // Each step receives only what is left of the overall timeout, so a 5000 ms open whose
            // connect took 3000 ms leaves 2000 ms for service discovery.
            bluetoothGattControl.connect(timeout - stopWatch.elapsedMillis.toInt())
            bluetoothGattControl.awaitServiceDiscovery(timeout - stopWatch.elapsedMillis.toInt())

            // first throws when no service matches, and a null service list throws through the
            // elvis; both end in the catch below as an open failure.
            val service = bluetoothGattControl.services?.first { it.uuid == serviceUuid }
                ?: throw Exception()

            val expectedCharacteristicIDs = listOf(writeCharUuid, notifyCharUuid)
            bluetoothGattControl.verifyCharacteristics(expectedCharacteristicIDs, service)

            // Notifications are enabled before the write characteristic is kept, so a response to
            // the first write can be received.
            service.getCharacteristic(notifyCharUuid).also {
                bluetoothGattControl.enableNotifications(arrayListOf(it), timeout - stopWatch.elapsedMillis.toInt())
            }

            writeCharacteristic = service.getCharacteristic(writeCharUuid)
                ?: throw Exception()
        } catch (e: Exception) {
            // Closing here releases the GATT connection created just above, so a failed open does
            // not leave a half-open link behind.
            onClose()
            val exception = StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.errorMessage)
            LogHelper.getLogger(this).error { LogHelper.describe(exception) }
            throw exception
        }
    }

    init {
        // The service type fixes all three UUIDs once at construction, so one instance only ever
        // talks to one GATT service.
        when (service) {
            ServiceType.PrintService -> {
                serviceUuid = printServiceUuid
                writeCharUuid = printWriteCharUuid
                notifyCharUuid = printNotifyCharUuid
            }

            ServiceType.ATService -> {
                serviceUuid = atServiceUuid
                writeCharUuid = atWriteCharUuid
                notifyCharUuid = atNotifyCharUuid
            }
        }
    }

    companion object {
        private val printServiceUuid = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455")
        private val printWriteCharUuid = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3")
        private val printNotifyCharUuid = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616")

        private val atServiceUuid = UUID.fromString("01FF0100-BA5E-F4EE-5CA1-EB1E5E4B1CE1")
        private val atWriteCharUuid = UUID.fromString("01FF0101-BA5E-F4EE-5CA1-EB1E5E4B1CE1")
        private val atNotifyCharUuid = UUID.fromString("01FF0102-BA5E-F4EE-5CA1-EB1E5E4B1CE1")
    }
}
