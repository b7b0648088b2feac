/*
 * Runs the public StarPrinter API under Robolectric against printers that HostDevices.attach
 * exposes over Bluetooth classic, USB device and USB accessory. A shared helper opens a printer
 * from its connection settings and checks the reported model. It prints a text document while
 * StandIn.printed captures the output, then sets paperEmpty through StandIn.control and reads the
 * status again. Its finally block clears the flag and closes the printer, so later tests start
 * with paper present. Other tests check that opening fails before attach or for another address,
 * and that USB discovery finds exactly the two USB printers.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.starxpandcommand.DocumentBuilder
import com.starmicronics.stario10.starxpandcommand.PrinterBuilder
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandBuilder
import com.starmicronics.stario10.internal.stardevicediscoverymanager.discoverPrinters
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Bluetooth classic and USB printers on the device stand-in (stubs/run), through the public API. */
@RunWith(RobolectricTestRunner::class)
class BluetoothUsbTest {
    /**
     * The Robolectric application context, passed to every StarPrinter and discovery manager these
     * tests create.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Opens the printer at [settings] (joined to the stand-in printer by the device stand-in), prints, and reads
     * the status before and while the stand-in's paper is out.
     */
    private fun printsAndReadsPaperEmpty(settings: StarConnectionSettings, model: StarPrinterModel) = runBlocking {
        // Attached before the printer is built and opened; the open test below shows that
        // Bluetooth opening throws without it.
        HostDevices.attach(app)
        val printer = StarPrinter(settings, app)
        printer.openAsync().await()
        try {
            // Read after openAsync completes; information is nullable, so a missing value fails as
            // a model mismatch.
            assertEquals(model, printer.information?.model)
            val document = DocumentBuilder().addPrinter(PrinterBuilder().actionPrintText("Hello ${settings.identifier}\n"))
            // The print runs inside StandIn.printed, so text holds only the bytes recorded during
            // this job.
            val text = StandIn.printed { printer.printAsync(StarXpandCommandBuilder().addDocument(document).getCommands()).await() }
            assertTrue(text, text.contains("Hello ${settings.identifier}\n"))
            // A baseline read before the flag changes, so the later true value is known to come
            // from that change.
            assertFalse(printer.getStatusAsync().await().paperEmpty)
            StandIn.control("set paperEmpty true")
            val status = printer.getStatusAsync().await()
            // Paper out must raise both paperEmpty and the general hasError flag.
            assertTrue(status.paperEmpty && status.hasError)
        } finally {
            // Runs even when an assertion failed, so later tests see paper present again.
            StandIn.control("set paperEmpty false")
            printer.closeAsync().await()
        }
    }

    /**
     * Bluetooth classic by address; the printer must identify as mC_Print3.
     */
    @Test
    fun bluetoothPrinterPrintsAndReportsStatus() =
        printsAndReadsPaperEmpty(StarConnectionSettings(InterfaceType.Bluetooth, HostDevices.BLUETOOTH_ADDRESS), StarPrinterModel.mC_Print3)

    /**
     * USB device matched by serial; it must identify as TSP100IV.
     */
    @Test
    fun usbDevicePrinterPrintsAndReportsStatus() =
        printsAndReadsPaperEmpty(StarConnectionSettings(InterfaceType.Usb, HostDevices.USB_SERIAL), StarPrinterModel.TSP100IV)

    /**
     * Also InterfaceType.Usb, but the accessory serial leads to an mC_Print3.
     */
    @Test
    fun usbAccessoryPrinterPrintsAndReportsStatus() =
        printsAndReadsPaperEmpty(StarConnectionSettings(InterfaceType.Usb, HostDevices.ACCESSORY_SERIAL), StarPrinterModel.mC_Print3)

    @Test
    fun bluetoothOpenFailsWhileAdapterIsOffOrPrinterIsNotBonded() {
        // Builds a fresh StarPrinter for each id and blocks on openAsync, so assertThrows sees the
        // exception itself.
        val open = { id: String -> runBlocking { StarPrinter(StarConnectionSettings(InterfaceType.Bluetooth, id), app).openAsync().await() } }
        // Before attach, even the known address fails with the illegal host device state
        // exception.
        assertThrows(StarIO10IllegalHostDeviceStateException::class.java) { open(HostDevices.BLUETOOTH_ADDRESS) }
        HostDevices.attach(app)
        // After attach, an address other than BLUETOOTH_ADDRESS gives not found instead.
        assertThrows(StarIO10NotFoundException::class.java) { open("00:11:62:00:00:09") }
    }

    @Test
    fun usbDeviceAndAccessoryAreDiscovered() {
        HostDevices.attach(app)
        val found = discoverPrinters(StarDeviceDiscoveryManagerFactory.create(listOf(InterfaceType.Usb), app), 1000, 5000)

        assertNotNull("discovery finished", found)
        // Comparing maps keyed by identifier checks that both printers appear with their models,
        // in any order, and no other identifier does.
        assertEquals(
            mapOf(HostDevices.USB_SERIAL to StarPrinterModel.TSP100IV, HostDevices.ACCESSORY_SERIAL to StarPrinterModel.mC_Print3),
            found!!.associate { it.connectionSettings.identifier to it.information?.model },
        )
    }
}
