package com.starmicronics.stario10

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import android.os.Parcelable
import com.starmicronics.stario10.starxpandcommand.DocumentBuilder
import com.starmicronics.stario10.starxpandcommand.PrinterBuilder
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import java.io.IOException
import java.util.UUID
import kotlin.concurrent.thread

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
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 1305, 1, 0, 0, 0, "STAR", "Star TSP143IIIU", "1.0",
            arrayOf(configuration), USB_SERIAL, false, false, false, false, false).build(serialReader)
        usb.addOrUpdateUsbDevice(device, true)
        val accessory = UsbAccessory("Star Micronics", "mC-Print3", "", "1.0", "", "UsSrN=$ACCESSORY_SERIAL")
        usb.setAttachedUsbAccessory(accessory)
        usb.grantPermission(accessory)
    }
}

/** Bluetooth classic and USB printers on Robolectric's shadows, through the public API. */
@RunWith(RobolectricTestRunner::class)
class BluetoothUsbTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Hands the library's SPP socket out as Robolectric's one shadow socket, so the test can reach it. */
    @Implements(BluetoothDevice::class)
    class ShadowSppDevice : ShadowBluetoothDevice() {
        @Implementation
        fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket = createRfcommSocketToServiceRecord(uuid)
    }

    /**
     * Plays an mC-Print3 on the socket: a status frame for each ESC ACK SOH (ETB counter reset by ESC RS E 0,
     * advanced by ETB ESC GS 3 4 0 0), its firmware name and its device information when asked.
     */
    private class PeerPrinter(socket: ShadowBluetoothSocket) {
        val received = StringBuffer()
        @Volatile var paperEmpty = false

        private fun statusFrame(): String {
            val etb = Regex("\u0017\u001b\u001d\u0003\u0004\u0000\u0000").findAll(received.toString().substringAfterLast("\u001b\u001eE\u0000")).count()
            val empty = if (paperEmpty) 1 else 0
            return "\u0023\u0000${(8 * empty).toChar()}\u0000\u0000${(0x0c * empty).toChar()}\u0000${((etb and 0x18) shl 2 or ((etb and 7) shl 1)).toChar()}\u0000"
        }

        private val replies = mapOf(
            "\u001b\u0006\u0001" to ::statusFrame,
            "\u001b#*\n\u0000" to { "\u001b#*,mC-Print3Ver5.1\n\u0000" },
            "\u001b\u001d)I\u0001\u00001" to { "\u001b\u001d)I\u0001\u00001BtAdS=${HostDevices.BLUETOOTH_ADDRESS}\n\u0000" },
        )

        init {
            thread(isDaemon = true) {
                val chunk = ByteArray(4096)
                var done = 0
                val end = System.currentTimeMillis() + 30_000
                try {
                    // Polled: a blocking read on the shadow's pipe wakes only once a second.
                    while (System.currentTimeMillis() < end) {
                        if (socket.outputStreamSink.available() == 0) Thread.sleep(5)
                        val n = if (socket.outputStreamSink.available() > 0) socket.outputStreamSink.read(chunk) else 0
                        received.append(String(chunk, 0, n, Charsets.ISO_8859_1))
                        while (true) {
                            val (at, request) = replies.keys.map { received.indexOf(it, done) to it }.filter { it.first >= 0 }.minByOrNull { it.first } ?: break
                            socket.inputStreamFeeder.write(replies.getValue(request)().toByteArray(Charsets.ISO_8859_1))
                            done = at + request.length
                        }
                    }
                } catch (e: IOException) {
                }
            }
        }
    }

    @Test
    @Config(shadows = [ShadowSppDevice::class])
    fun bluetoothPrinterOpensPrintsAndReportsStatus() = runBlocking {
        HostDevices.attach(app)
        val device = BluetoothAdapter.getDefaultAdapter().bondedDevices.first()
        val peer = PeerPrinter(shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())))
        val printer = StarPrinter(StarConnectionSettings(InterfaceType.Bluetooth, HostDevices.BLUETOOTH_ADDRESS), app)

        var t0 = System.currentTimeMillis()
        printer.openAsync().await()
        println("DBG open ${System.currentTimeMillis()-t0}"); t0 = System.currentTimeMillis()
        assertEquals(StarPrinterModel.mC_Print3, printer.information?.model)
        val document = DocumentBuilder().addPrinter(PrinterBuilder().actionPrintText("Hello BT\n"))
        printer.printAsync(StarXpandCommandBuilder().addDocument(document).getCommands()).await()
        println("DBG print ${System.currentTimeMillis()-t0}"); t0 = System.currentTimeMillis()
        assertTrue(peer.received.contains("Hello BT"))
        peer.paperEmpty = true
        val status = printer.getStatusAsync().await()
        assertTrue(status.paperEmpty && status.hasError)
        println("DBG status ${System.currentTimeMillis()-t0}")
        printer.closeAsync().await()
        println("DBG recv " + peer.received.toString().map { "%02x".format(it.code) }.joinToString(" "))
    }

    @Test
    fun usbDeviceAndAccessoryAreDiscovered() {
        HostDevices.attach(app)
        val found = mutableMapOf<String, StarPrinterModel?>()
        var finished = false
        val manager = StarDeviceDiscoveryManagerFactory.create(listOf(InterfaceType.Usb), app)
        manager.discoveryTime = 1000
        manager.callback = object : StarDeviceDiscoveryManager.Callback {
            override fun onPrinterFound(printer: StarPrinter) { found[printer.connectionSettings.identifier] = printer.information?.model }
            override fun onDiscoveryFinished() { finished = true }
        }
        val t0 = System.currentTimeMillis()
        manager.startDiscovery()
        val deadline = System.currentTimeMillis() + 5000
        while (!finished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        println("DBG usb ${System.currentTimeMillis()-t0}")
        assertTrue(finished)
        assertEquals(mapOf(HostDevices.USB_SERIAL to StarPrinterModel.TSP100IIIU, HostDevices.ACCESSORY_SERIAL to StarPrinterModel.mC_Print3), found)
    }
}
