// Stand-in for the device's state: the Bluetooth and USB printers a device running the app would hold, set up on
// Robolectric's shadows (their connections reach the stand-in printer through DeviceRelays.kt), and the control of
// the stand-in LAN printer, for the start runner (StartApp) and the tests.
package com.starmicronics.stario10

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Parcelable
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.net.Socket

/**
 * The host's Bluetooth and USB state on Robolectric's shadows, as on a device holding printers: the
 * adapter on with a bonded printer, a USB printer and a USB accessory printer attached and permitted.
 */
object HostDevices {
    const val BLUETOOTH_ADDRESS = "00:11:62:AA:BB:CC"
    const val USB_SERIAL = "SN000001"
    const val ACCESSORY_SERIAL = "AC000001"

    /** Switches the adapter on with the bonded printer and attaches both USB printers. */
    fun attach(app: Application) {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        val printer = ShadowBluetoothDevice.newInstance(BLUETOOTH_ADDRESS)
        shadowOf(printer).setName("mC-Print3-A1B2")
        shadowOf(adapter).setBondedDevices(setOf(printer))

        val usb = shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager)
        val endpoints = arrayOf<Parcelable>(UsbEndpoint(0x81, 2, 64, 0), UsbEndpoint(0x02, 2, 64, 0))
        val usbInterface = UsbInterface(0, 0, null, 7, 1, 2).apply { setEndpoints(endpoints) }
        val configuration = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(arrayOf<Parcelable>(usbInterface)) }
        val serialReader = object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = USB_SERIAL }
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 1305, 3, 0, 0, 0, "STAR", "Star TSP143IV", "1.0",
            arrayOf(configuration), USB_SERIAL, false, false, false, false, false).build(serialReader)
        usb.addOrUpdateUsbDevice(device, true)
        val accessory = UsbAccessory("Star Micronics", "mC-Print3", "", "1.0", "", "UsSrN=$ACCESSORY_SERIAL")
        usb.setAttachedUsbAccessory(accessory)
        usb.grantPermission(accessory)
    }

    /**
     * Sends [line] (e.g. `set paperEmpty true`, `scan ABC123`) to the stand-in LAN printer's control
     * port named by PRINTER_ADDRESS and PRINTER_CONTROL_PORT, and returns its answer.
     */
    fun controlLanPrinter(line: String): String =
        Socket(System.getenv("PRINTER_ADDRESS"), System.getenv("PRINTER_CONTROL_PORT").toInt()).use {
            it.getOutputStream().write("$line\n".toByteArray())
            it.getInputStream().bufferedReader().readLine()
        }
}
