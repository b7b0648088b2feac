/*
 * discoverPrinters drives a StarDeviceDiscoveryManager to completion under Robolectric and returns
 * what its callback collected. The tests first set up permission, adapter state and bonded devices
 * through shadows. One test expects exactly the bonded device with a model-like name. The other
 * expects startDiscovery to throw while the adapter is off or BLUETOOTH_CONNECT is not granted.
 */
package com.starmicronics.stario10.internal.stardevicediscoverymanager

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarDeviceDiscoveryManagerFactory
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.StarPrinterModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * Runs [manager] for [discoveryTime] ms, idling the main looper (where its callbacks arrive) until
 * it finishes or [waitMs] pass; returns the printers found, or null if it never finished.
 */
internal fun discoverPrinters(manager: StarDeviceDiscoveryManager, discoveryTime: Int, waitMs: Long): List<StarPrinter>? {
    val found = mutableListOf<StarPrinter>()
    var finished = false
    // The time and callback are set before startDiscovery, so results from the very start reach
    // found.
    manager.discoveryTime = discoveryTime
    manager.callback = object : StarDeviceDiscoveryManager.Callback {
        override fun onPrinterFound(printer: StarPrinter) { found += printer }
        override fun onDiscoveryFinished() { finished = true }
    }
    manager.startDiscovery()
    // The deadline uses wall-clock time and is separate from discoveryTime. In the test, 10000 ms
    // against 3000 leaves room for the finish callback.
    val deadline = System.currentTimeMillis() + waitMs
    while (!finished && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    // Returns null rather than an empty list, so a discovery that never finished is told apart
    // from one that found nothing.
    return found.takeIf { finished }
}

/** Bluetooth classic discovery of bonded printers on Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner::class)
class BluetoothDiscoveryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val manager = StarDeviceDiscoveryManagerFactory.create(listOf(InterfaceType.Bluetooth), app)

    @Test
    fun bondedPrinterIsFoundOnceWithItsModel() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        // Two devices are bonded, but only the one named like a model is reported. Its identifier
        // is the address without colons: 00:11:62:AA:BB:CC gives 001162AABBCC.
        val printer = ShadowBluetoothDevice.newInstance("00:11:62:AA:BB:CC").also { shadowOf(it).setName("mC-Print3-A1B2") }
        val headset = ShadowBluetoothDevice.newInstance("AA:BB:CC:00:11:22").also { shadowOf(it).setName("Headset") }
        shadowOf(adapter).setBondedDevices(setOf(printer, headset))

        val found = discoverPrinters(manager, 3000, 10000)

        assertNotNull("discovery finished", found)
        assertEquals(listOf("001162AABBCC"), found!!.map { it.connectionSettings.identifier })
        assertEquals(InterfaceType.Bluetooth, found[0].connectionSettings.interfaceType)
        assertEquals(StarPrinterModel.mC_Print3, found[0].information?.model)
    }

    @Test
    fun discoveryFailsWhileBluetoothIsOffOrNotPermitted() {
        // With the adapter off and no permission, it throws. With the adapter on but permission
        // still not granted, it throws again.
        assertThrows(StarIO10IllegalHostDeviceStateException::class.java) { manager.startDiscovery() }
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        assertThrows(StarIO10IllegalHostDeviceStateException::class.java) { manager.startDiscovery() }
    }
}
