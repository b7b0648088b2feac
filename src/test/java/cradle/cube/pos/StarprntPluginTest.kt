package cradle.cube.pos

import android.bluetooth.BluetoothAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The plugin's checks, called through the host stand-in as the web side calls them. */
@RunWith(RobolectricTestRunner::class)
class StarprntPluginTest {
    @Test
    fun callsWithoutPortNameAreRejected() {
        val web = WebSide.start()
        for (method in listOf("startBarcodeListener", "printRawStarprnt", "printTest", "openDrawer", "getStatus", "showCustomerText")) {
            assertEquals("$method reject Missing portName", web.call(method))
        }
    }

    @Test
    fun discoverWithPermissionsDeniedIsRejected() {
        assertEquals("discover reject Bluetooth / Location permission denied", WebSide.start().call("discover"))
    }

    @Test
    fun discoverWithPermissionsGrantedResolvesPorts() {
        WebSide.grantPluginPermissions()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
        assertTrue(WebSide.start().call("discover").startsWith("discover resolve {\"ports\":["))
    }
}
