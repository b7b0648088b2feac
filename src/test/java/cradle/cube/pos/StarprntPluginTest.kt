package cradle.cube.pos

import android.Manifest
import android.os.Build
import com.starmicronics.stario10.HostDevices
import com.starmicronics.stario10.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

/**
 * The plugin's jobs, called through the host stand-in as the web side calls them, against the
 * stand-in LAN printer (stubs/printer, started by stubs/netns.sh run).
 */
@RunWith(RobolectricTestRunner::class)
class StarprntPluginTest {
    private val port = "TCP:${System.getenv("PRINTER_ADDRESS")}"

    @Test
    fun callsWithoutPortNameOrWithAnUnknownPortAreRejected() {
        val web = WebSide.start()
        // None of these calls passes options, so each must be rejected before any printer is
        // opened.
        for (method in listOf("startBarcodeListener", "printRawStarprnt", "printTest", "openDrawer", "getStatus", "showCustomerText")) {
            assertEquals("$method reject Missing portName", web.call(method))
        }
        // A port name whose interface prefix is not recognised gets its own rejection, distinct
        // from a missing port name.
        assertEquals("printRawStarprnt reject Not supported interface.", web.call("printRawStarprnt", """{"portName":"XYZ:1"}"""))
    }

    @Test
    fun discoverWithPermissionsDeniedIsRejected() {
        // Robolectric grants no runtime permissions here, so the permission callback sees them
        // denied and rejects the call.
        assertEquals("discover reject Bluetooth / Location permission denied", WebSide.start().call("discover"))
    }

    @Test
    fun discoverListsTheBluetoothUsbAndLanPrinters() {
        WebSide.grantPluginPermissions()
        HostDevices.attach(RuntimeEnvironment.getApplication())
        val ports = WebSide.start().call("discover")
        for (name in listOf("BT:001162AABBCC", "USB:${HostDevices.USB_SERIAL}", "TCP:001162000001")) {
            assertTrue(ports, ports.contains(""""portName":"$name""""))
        }
    }

    @Test
    fun discoverBelowAndroid12AsksOnlyForLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH)
        HostDevices.attach(RuntimeEnvironment.getApplication())
        // Setting SDK_INT to R makes the plugin take the pre-Android-12 path, where the granted
        // location and BLUETOOTH permissions are enough.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            val ports = WebSide.start().call("discover")
            assertTrue(ports, ports.startsWith("discover resolve"))
        } finally {
            // Restored even if the assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
    }

    @Test
    fun printJobsReachThePrinter() {
        val web = WebSide.start()
        val raw = StandIn.printed { assertEquals("printRawStarprnt resolve {\"success\":true}", web.call("printRawStarprnt", """{"portName":"$port","text":"Raw job"}""")) }
        assertTrue(raw, raw.contains("Raw job\n\n\n\n\u001bd\u0001"))
        val test = StandIn.printed { assertEquals("printTest resolve {\"success\":true}", web.call("printTest", """{"portName":"$port","text":"Test job"}""")) }
        assertTrue(test, test.contains("Test job\n\n\u001bd\u0003"))
        val drawer = StandIn.printed { assertEquals("openDrawer resolve {\"success\":true}", web.call("openDrawer", """{"portName":"$port"}""")) }
        HostDevices.controlLanPrinter("set drawerOpen false")
        // With on_time 200 the renderer writes (200+9)/10 = 20 = 0x14 twice, then BEL for channel
        // No.1 or SUB for No.2; both endings are expected here.
        assertTrue(drawer, drawer.contains("\u001b\u0007\u0014\u0014\u0007") && drawer.contains("\u001b\u0007\u0014\u0014\u001a"))
        val display = StandIn.printed {
            assertEquals("showCustomerText resolve {\"success\":true}", web.call("showCustomerText", """{"portName":"$port","line1":"Total","line2":"12.00"}"""))
        }
        // The cursor command carries x+1 and y+1, so line1 is written at (1,1) and line2 at (1,2).
        assertTrue(display, display.contains("\u001f$\u0001\u0001Total\u001f$\u0001\u000212.00"))
    }

    @Test
    fun getStatusReportsPaperEmptyThenResetsTheSharedPrinterOnRecovery() {
        val web = WebSide.start()
        // Opens the shared printer that getStatus then uses.
        web.call("startBarcodeListener", """{"portName":"$port"}""")
        try {
            HostDevices.controlLanPrinter("set paperEmpty true")
            val empty = web.call("getStatus", """{"portName":"$port"}""")
            assertTrue(empty, empty.contains("\"paperEmpty\":true") && empty.contains("\"hasError\":true"))
        } finally {
            HostDevices.controlLanPrinter("set paperEmpty false")
        }
        assertTrue(web.call("getStatus", """{"portName":"$port"}""").contains("\"paperEmpty\":false"))
        // Gives the plugin time to close the shared printer before its log is checked.
        web.wait(500) {}
        assertTrue(ShadowLog.getLogsForTag("StarprntPlugin").any { it.msg == "resetSharedPrinter(): closing shared printer for $port" })
    }

    @Test
    fun statusCalledWhileTheBarcodePrinterOpensWaitsForTheOpen() {
        val bridge = Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge
        val web = WebSide(bridge)
        val replies = mutableListOf<String>()
        // Both calls are made back to back without waiting, so getStatus arrives while the
        // listener is still opening.
        bridge.call("startBarcodeListener", """{"portName":"$port"}""")
        bridge.call("getStatus", """{"portName":"$port"}""")
        web.wait(5000) { replies += it }
        assertTrue(replies.toString(), replies.any { it.startsWith("getStatus resolve {\"paperEmpty\":false") })
        assertEquals("forceClose resolve {\"success\":true}", web.call("forceClose"))
    }

    @Test
    fun barcodeListenerDeliversScansUntilForceClosed() {
        val web = WebSide.start()
        val events = mutableListOf<String>()
        assertEquals("startBarcodeListener resolve {\"success\":true}", web.call("startBarcodeListener", """{"portName":"$port"}""", events::add))
        // The scan is queued and handed over at the next input-device poll; "AB12" arrives as the
        // bytes 65,66,49,50, length 4.
        HostDevices.controlLanPrinter("scan AB12")
        web.wait(3000, events::add)
        assertTrue(events.toString(), """event barcodeData {"text":"AB12","length":4,"bytes":[65,66,49,50]}""" in events)
        assertEquals("forceClose resolve {\"success\":true}", web.call("forceClose"))
        web.wait(1000) {}
        assertTrue(ShadowLog.getLogsForTag("StarprntPlugin").any { it.msg == "resetSharedPrinter(): shared printer cleared" })
    }
}
