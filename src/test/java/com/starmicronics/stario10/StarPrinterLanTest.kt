/*
 * Exercises StarPrinter over LAN against the printer at PRINTER_ADDRESS. The tests cover
 * discovery, open, document and raw printing, template filling, status, delegate events, firmware
 * calls, and which calls need an open printer or a capable model. StandIn, at the end of the file,
 * drives that printer through its control port and captures what it printed by watching the
 * PRINTER_RECORD file grow. Every test that changes a setting there restores it in finally, so the
 * tests stay independent. One test works below StarPrinter, on the raw LAN port and two status
 * ports, to check that a status read that times out closes its connection.
 */
package com.starmicronics.stario10

import android.os.Looper
import com.starmicronics.stario10.internal.printerport.LanEscPosPort
import com.starmicronics.stario10.internal.printerport.Tcp9100StatusPort
import com.starmicronics.stario10.internal.rawport.LanRawPort
import com.starmicronics.stario10.starxpandcommand.DocumentBuilder
import com.starmicronics.stario10.starxpandcommand.PrinterBuilder
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandBuilder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Collections

/** The library's jobs over LAN against the stand-in printer (stubs/printer, started by stubs/netns.sh run). */
@RunWith(RobolectricTestRunner::class)
class StarPrinterLanTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own unopened printer and
     * opens it itself.
     */
    private val printer = StarPrinter(
        StarConnectionSettings(InterfaceType.Lan, System.getenv("PRINTER_ADDRESS")), RuntimeEnvironment.getApplication()
    )

    /**
     * Wraps text in the smallest command: one document with one printer part that prints it.
     */
    private fun document(text: String) =
        StarXpandCommandBuilder().addDocument(DocumentBuilder().addPrinter(PrinterBuilder().actionPrintText(text))).getCommands()

    private fun waitFor(events: List<String>, expected: String) {
        // Polls every 50 ms for up to 5 s, because delegate events arrive asynchronously after
        // open.
        val deadline = System.currentTimeMillis() + 5000
        while (expected !in events && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // Asserts after the loop, so a timeout fails with the events seen so far in the message.
        assertTrue("$expected in $events", expected in events)
    }

    /** The README's library example: discover, open, print, status, close. */
    @Test
    fun libraryExample() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // Completed by the first printer found, or failed when discovery ends with none; once it
        // is completed, later calls change nothing.
        val found = CompletableDeferred<StarPrinter>()
        val manager = StarDeviceDiscoveryManagerFactory.create(listOf(InterfaceType.Lan), context)
        manager.discoveryTime = 3000
        manager.callback = object : StarDeviceDiscoveryManager.Callback {
            override fun onPrinterFound(printer: StarPrinter) { found.complete(printer) }
            override fun onDiscoveryFinished() { found.completeExceptionally(StarIO10NotFoundException("no printer")) }
        }
        manager.startDiscovery()
        // (test only: Robolectric's main looper is paused, and the callbacks come on it)
        while (!found.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // Rethrows the not found exception if discovery finished without a printer.
        val printer = found.await()
        // Stopped as soon as a printer is in hand, rather than waiting out discoveryTime.
        manager.stopDiscovery()

        printer.openAsync().await()
        try {
            printer.printAsync(document("Hello from the library\n")).await()
            val status = printer.getStatusAsync().await()
            assertFalse(status.hasError)
        } finally {
            printer.closeAsync().await()
        }
        // Checked after closeAsync, so the model must still be readable once the printer is
        // closed.
        assertEquals(StarPrinterModel.mC_Print3, printer.information?.model)
    }

    @Test
    fun opensGetsStatusPrintsRawDataAndCloses() = runBlocking {
        // Assigned inside the block and checked after printed returns, once the record has
        // settled.
        var status: StarPrinterStatus? = null
        val text = StandIn.printed {
            printer.openAsync().await()
            status = printer.getStatusAsync().await()
            printer.printRawDataAsync("Hello\n".toByteArray().toList()).await()
            printer.closeAsync().await()
        }
        // Raw data must come out byte for byte, unlike the document prints, which only check
        // contains.
        assertEquals("Hello\n", text)
        assertFalse(status!!.hasError)
    }

    @Test
    fun templatePrintFillsTheFieldData() = runBlocking {
        // The escaped dollar keeps Kotlin from interpolating, so the template holds the literal
        // ${total} field.
        printer.template = document("Total \${total}\n")
        val text = StandIn.printed {
            printer.openAsync().await()
            // The JSON supplies the field data, so the printed line becomes Total 12.00.
            printer.printAsync("""{"total": "12.00"}""").await()
            printer.closeAsync().await()
        }
        assertTrue(text, text.contains("Total 12.00\n"))
    }

    @Test
    fun delegatesReportPrinterDrawerAndDisplayChanges() = runBlocking {
        // Synchronized because the delegate callbacks add to it while the test thread polls it in
        // waitFor.
        val events = Collections.synchronizedList(mutableListOf<String>())
        printer.printerDelegate = object : PrinterDelegate {
            override fun onPaperEmpty() { events += "paperEmpty" }
            override fun onPaperReady() { events += "paperReady" }
            override fun onCoverOpened() { events += "coverOpened" }
            override fun onCoverClosed() { events += "coverClosed" }
        }
        printer.drawerDelegate = object : DrawerDelegate {
            override fun onOpenCloseSignalSwitched(openCloseSignal: Boolean) { events += "drawer $openCloseSignal" }
        }
        printer.displayDelegate = object : DisplayDelegate {
            override fun onConnected() { events += "displayConnected" }
        }
        // Set before open, so the first drawer report is expected to be false.
        StandIn.control("set drawerOpen false")
        printer.openAsync().await()
        try {
            // Right after open the delegates report the current state: paper ready, cover closed,
            // drawer closed and display connected.
            listOf("paperReady", "coverClosed", "drawer false", "displayConnected").forEach { waitFor(events, it) }
            // Flipping all three flags at once must produce each matching change event.
            StandIn.control("set paperEmpty true", "set coverOpen true", "set drawerOpen true")
            listOf("paperEmpty", "coverOpened", "drawer true").forEach { waitFor(events, it) }
        } finally {
            // Puts all three flags back even when a wait timed out.
            StandIn.control("set paperEmpty false", "set coverOpen false", "set drawerOpen false")
            printer.closeAsync().await()
        }
    }

    @Test
    fun firmwareVersionIsReadAndTheServiceEndsInTheNetworkError() = StandIn.asModel("TSP143IIILAN (STR_T-001)", "TSP100IIILANVer1.0") {
        printer.openAsync().await()
        try {
            val firmware = printer.setting!!.firmware!!
            // The version is the part of the firmware text after Ver.
            assertEquals("1.0", firmware.getCurrentVersionAsync().await())
            // Both server calls must fail as server communication exceptions carrying
            // CouldNotConnectToServer.
            for (call in listOf(firmware::checkVersionsAsync, firmware::updateAsync)) {
                val e = runCatching { call().await() }.exceptionOrNull()
                assertTrue("$e", e is StarIO10ServerCommunicationException)
                assertEquals(StarIO10ErrorCode.CouldNotConnectToServer, (e as StarIO10Exception).errorCode)
            }
        } finally {
            printer.closeAsync().await()
        }
    }

    /** A status read on 9101 that gets no answer in time fails, and its status connection is closed. */
    @Test
    fun failedStatusReadsCloseTheirStatusConnection() {
        val main = LanRawPort(System.getenv("PRINTER_ADDRESS")).apply { prepare(5000) }
        try {
            // (test only: the status connections go to a listener here that never answers)
            main.printerInfo = main.printerInfo!!.copy(ipAddress = "127.0.0.1")
            ServerSocket(9101, 5, InetAddress.getByName("127.0.0.1")).use { server ->
                for (port in listOf(Tcp9100StatusPort(main, false), LanEscPosPort(main))) {
                    // getStatus must throw when nothing answers within its timeout.
                    assertThrows(StarIO10Exception::class.java) { port.getStatus(300) }
                    // Each failed read left one queued connection; accepting it here takes that
                    // port's connection.
                    server.accept().use { status ->
                        status.soTimeout = 2000
                        // Reading to end of stream passes only if the port closed its side; the
                        // 2000 ms soTimeout makes a leaked connection fail the test instead of
                        // hanging it.
                        while (status.getInputStream().read(ByteArray(256)) >= 0) { }
                    }
                }
            }
        } finally {
            // Closes the main connection whatever the status checks did.
            main.close()
        }
    }

    @Test
    fun callsNeedAnOpenPrinterAndSpoolAndConfigurationNeedAModelThatHasThem() = runBlocking {
        // Before open, a status read is rejected as an invalid operation.
        val e = runCatching { printer.getStatusAsync().await() }.exceptionOrNull()
        assertTrue("$e", e is StarIO10InvalidOperationException)
        printer.openAsync().await()
        try {
            // Under the default model both the spool job and the configuration read must fail as
            // unsupported model.
            val spool = runCatching { printer.printAsync(document("spool\n"), StarSpoolJobSettings(false, 0)).await() }.exceptionOrNull()
            val config = runCatching { printer.getStarConfigurationAsync().await() }.exceptionOrNull()
            assertTrue("$spool", spool is StarIO10UnsupportedModelException)
            assertTrue("$config", config is StarIO10UnsupportedModelException)
        } finally {
            printer.closeAsync().await()
        }
    }
}

/** The stand-in printer's control port (stubs/printer/StandInPrinter.java); what a test changes it puts back. */
internal object StandIn {
    /**
     * Each line must be answered with ok, so a rejected control command fails the calling test at
     * once.
     */
    fun control(vararg lines: String) = lines.forEach { assertEquals("ok", HostDevices.controlLanPrinter(it)) }

    /** The bytes the stand-in printed (to PRINTER_RECORD) while [block] ran, one char a byte. */
    inline fun printed(block: () -> Unit): String {
        // The record only grows, so a block's output is whatever lies past the length taken before
        // it.
        val record = File(System.getenv("PRINTER_RECORD"))
        val before = record.length().toInt()
        block()
        // The stand-in records on its own thread what it reads, so the record is read once it stops growing.
        var length = -1L
        // Starting from -1 forces at least one sample; the loop ends when two reads 300 ms apart
        // give the same length.
        while (record.length() != length) { length = record.length(); Thread.sleep(300) }
        // ISO_8859_1 maps each byte to exactly one char, so every byte value survives and the text
        // length equals the byte count.
        return String(record.readBytes().copyOfRange(before, record.length().toInt()), Charsets.ISO_8859_1)
    }

    /** Runs [block] while the stand-in answers as [model] with [firmware] (and [extra] option lines). */
    fun asModel(model: String, firmware: String, vararg extra: String, block: suspend () -> Unit) {
        // Extra option lines are sent after model and firmware; the spool tests use this for opt
        // statusOn9100 true.
        control("opt model $model", "opt firmware $firmware", *extra)
        try {
            // runBlocking lets the suspend block run from a plain test function.
            runBlocking { block() }
        } finally {
            // Restores the default model and firmware and sets statusOn9100 false whatever extra
            // lines were sent, so later tests see the default printer.
            control("opt model MCP31C (STR-001)", "opt firmware mC-Print3Ver5.1", "opt statusOn9100 false")
        }
    }
}
