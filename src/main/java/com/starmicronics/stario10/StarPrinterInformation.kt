/*
 * Holds what the library learned about one printer: a model, an emulation, a connection identifier
 * and up to six optional per-interface records. Each record lives in one private field that both
 * the get/set functions and the delegated properties read and write, so either form sees the same
 * value. getDetail copies selected values into a new public detail object on every call, and
 * getReserved flattens the identifier and every non-null record into one map. toString calls both,
 * so printing this object also writes the reserved-parameter warning to the log.
 */
package com.starmicronics.stario10

import android.bluetooth.BluetoothDevice
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbDevice
import android.util.Log
import com.starmicronics.stario10.internal.autoswitchinterface.ConnectionIdentifier
import com.starmicronics.stario10.internal.printerinformation.BluetoothInformation
import com.starmicronics.stario10.internal.printerinformation.BluetoothLeInformation
import com.starmicronics.stario10.internal.printerinformation.ModelDetectionInformation
import com.starmicronics.stario10.internal.printerinformation.NicInformation
import com.starmicronics.stario10.internal.printerinformation.UsbAccessoryInformation
import com.starmicronics.stario10.internal.printerinformation.UsbDeviceInformation
import com.starmicronics.stario10.internal.util.ObjectDumper

class StarPrinterInformation {

    private var mNicInformation: NicInformation? = null
    private var mBluetoothInformation: BluetoothInformation? = null
    private var mBluetoothLEInformation: BluetoothLeInformation? = null
    private var mUsbDeviceInformation: UsbDeviceInformation? = null
    private var mUsbAccessoryInformation: UsbAccessoryInformation? = null
    private var mModelDetectionInformation: ModelDetectionInformation? = null

    /**
     * Outside the module this is read-only, and it stays Unknown until module code assigns a
     * detected model; emulation follows the same rule.
     */
    var model: StarPrinterModel = StarPrinterModel.Unknown
        internal set
    var emulation: StarPrinterEmulation = StarPrinterEmulation.Unknown
        internal set
    /**
     * Supplies the Bluetooth address and USB serial number in getDetail, and is always the first
     * source dumped by getReserved.
     */
    internal var connectionIdentifier = ConnectionIdentifier()

    internal fun getNicInformation(): NicInformation? = mNicInformation

    internal fun setNicInformation(information: NicInformation?) {
        mNicInformation = information
    }

    internal fun getBluetoothInformation(): BluetoothInformation? = mBluetoothInformation

    internal fun setBluetoothInformation(information: BluetoothInformation?) {
        mBluetoothInformation = information
    }

    internal fun getBluetoothLEInformation(): BluetoothLeInformation? = mBluetoothLEInformation

    internal fun setBluetoothLEInformation(information: BluetoothLeInformation?) {
        mBluetoothLEInformation = information
    }

    internal fun getUsbDeviceInformation(): UsbDeviceInformation? = mUsbDeviceInformation

    internal fun setUsbDeviceInformation(information: UsbDeviceInformation?) {
        mUsbDeviceInformation = information
    }

    internal fun getUsbAccessoryInformation(): UsbAccessoryInformation? = mUsbAccessoryInformation

    internal fun setUsbAccessoryInformation(information: UsbAccessoryInformation?) {
        mUsbAccessoryInformation = information
    }

    internal fun getModelDetectionInformation(): ModelDetectionInformation? = mModelDetectionInformation

    internal fun setModelDetectionInformation(information: ModelDetectionInformation?) {
        mModelDetectionInformation = information
    }

    // Property forms of the accessors above.
    @get:JvmName("nicInformationValue") @set:JvmName("nicInformationValue") internal var nicInformation by this::mNicInformation
    /**
     * Delegating to the backing field keeps this property and the function pair in step. The
     * JvmName is needed because the property's default JVM getter and setter names would clash
     * with the explicit get/set functions declared above.
     */
    @get:JvmName("bluetoothInformationValue") @set:JvmName("bluetoothInformationValue") internal var bluetoothInformation by this::mBluetoothInformation
    @get:JvmName("usbDeviceInformationValue") @set:JvmName("usbDeviceInformationValue") internal var usbDeviceInformation by this::mUsbDeviceInformation
    @get:JvmName("usbAccessoryInformationValue") @set:JvmName("usbAccessoryInformationValue") internal var usbAccessoryInformation by this::mUsbAccessoryInformation
    @get:JvmName("modelDetectionInformationValue") @set:JvmName("modelDetectionInformationValue") internal var modelDetectionInformation by this::mModelDetectionInformation

    /**
     * Builds a new detail object on each call, so changing the returned object does not change
     * this one. Any part whose source record is absent is left null.
     */
    fun getDetail(): StarPrinterInformationDetail {
        val detail = StarPrinterInformationDetail()

        detail.lan.ipAddress = mNicInformation?.ipAddress
        detail.lan.macAddress = mNicInformation?.macAddress

        // The address comes from the connection identifier rather than the Bluetooth record.
        // deviceName is null when there is no Bluetooth record, no device, or the device reports
        // no name.
        detail.bluetooth.address = connectionIdentifier.bluetoothAddress
        detail.bluetooth.deviceName = mBluetoothInformation?.device?.name

        // Prefers the USB device's name. The accessory's model is used only when there is no
        // device record or its deviceValue is null. If both are missing, portName ends up null.
        if (mUsbDeviceInformation?.deviceValue != null) {
            detail.usb.portName = mUsbDeviceInformation?.deviceValue?.deviceName
        } else {
            detail.usb.portName = mUsbAccessoryInformation?.accessoryValue?.model
        }
        detail.usb.usbSerialNumber = connectionIdentifier.usbSerialNumber

        return detail
    }

    /**
     * Logs a warning on every call and returns a new map. Because putAll overwrites existing keys,
     * order matters: if the identifier and the NIC record both dump a field named x, the NIC value
     * wins, and later records override earlier ones the same way.
     */
    fun getReserved(): Map<String, Any?> {
        Log.w("StarPrinterInformation", "Reserved parameter.")

        val result = mutableMapOf<String, Any?>()
        result.apply {
            putAll(ObjectDumper.toFieldMap(connectionIdentifier))
            mNicInformation?.let { putAll(ObjectDumper.toFieldMap(it)) }
            mBluetoothInformation?.let { putAll(ObjectDumper.toFieldMap(it)) }
            mBluetoothLEInformation?.let { putAll(ObjectDumper.toFieldMap(it)) }
            mUsbDeviceInformation?.let { putAll(ObjectDumper.toFieldMap(it)) }
            mUsbAccessoryInformation?.let { putAll(ObjectDumper.toFieldMap(it)) }
            // The model detection record is not dumped. Only its two flags are added, under fixed
            // keys.
            mModelDetectionInformation?.let {
                put("isModelEstimated", it.isEstimated)
                put("isFallbackModel", it.isFallback)
            }
        }
        return result
    }

    /**
     * Calls getReserved, so every string conversion also logs the reserved-parameter warning.
     */
    override fun toString(): String {
        return "model : $model, emulation : $emulation, detail: [ ${getDetail()} ] reserved : [ ${getReserved()} ]"
    }
}
