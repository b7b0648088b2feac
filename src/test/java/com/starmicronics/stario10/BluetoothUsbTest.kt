package com.starmicronics.stario10

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import com.starmicronics.stario10.starxpandcommand.DocumentBuilder
import com.starmicronics.stario10.starxpandcommand.PrinterBuilder
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandBuilder
import com.starmicronics.stario10.internal.stardevicediscoverymanager.discoverPrinters
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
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
                val sink = socket.outputStreamSink
                val chunk = ByteArray(4096)
                var done = 0
                val end = System.currentTimeMillis() + 30_000
                try {
                    // Polled: a blocking read on the shadow's pipe wakes only once a second.
                    while (System.currentTimeMillis() < end) {
                        val n = if (sink.available() > 0) sink.read(chunk) else 0.also { Thread.sleep(5) }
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

        printer.openAsync().await()
        assertEquals(StarPrinterModel.mC_Print3, printer.information?.model)
        val document = DocumentBuilder().addPrinter(PrinterBuilder().actionPrintText("Hello BT\n"))
        printer.printAsync(StarXpandCommandBuilder().addDocument(document).getCommands()).await()
        assertTrue(peer.received.contains("Hello BT"))
        peer.paperEmpty = true
        val status = printer.getStatusAsync().await()
        assertTrue(status.paperEmpty && status.hasError)
        printer.closeAsync().await()
    }

    @Test
    fun bluetoothOpenFailsWhileAdapterIsOffOrPrinterIsNotBonded() {
        val open = { id: String -> runBlocking { StarPrinter(StarConnectionSettings(InterfaceType.Bluetooth, id), app).openAsync().await() } }
        assertThrows(StarIO10IllegalHostDeviceStateException::class.java) { open(HostDevices.BLUETOOTH_ADDRESS) }
        HostDevices.attach(app)
        assertThrows(StarIO10NotFoundException::class.java) { open("00:11:62:00:00:09") }
    }

    @Test
    fun usbDeviceAndAccessoryAreDiscovered() {
        HostDevices.attach(app)
        val found = discoverPrinters(StarDeviceDiscoveryManagerFactory.create(listOf(InterfaceType.Usb), app), 1000, 5000)

        assertNotNull("discovery finished", found)
        assertEquals(
            mapOf(HostDevices.USB_SERIAL to StarPrinterModel.TSP100IIIU, HostDevices.ACCESSORY_SERIAL to StarPrinterModel.mC_Print3),
            found!!.associate { it.connectionSettings.identifier to it.information?.model },
        )
    }
}
