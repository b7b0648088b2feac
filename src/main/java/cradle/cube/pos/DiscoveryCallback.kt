/*
 * Turns each printer reported during a discovery into a JS object and adds it to a shared `ports`
 * array. When discovery ends, it resolves the waiting plugin call with that array. Each entry has
 * an identifier, an interface-prefixed port name, a short interface label and a model name.
 */
package cradle.cube.pos

import android.util.Log
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarPrinter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * `ports` is filled across many `onPrinterFound` calls and handed whole to `call` once discovery
 * finishes.
 */
class DiscoveryCallback(
    private val plugin: StarprntPlugin,
    private val ports: JSArray,
    private val call: PluginCall
) : StarDeviceDiscoveryManager.Callback {

    override fun onPrinterFound(printer: StarPrinter) {
        Log.d(plugin.TAG, "Found printer: ${printer.connectionSettings.identifier}")
        val portObj = JSObject()
        portObj.put("identifier", printer.connectionSettings.identifier ?: "")

        // Short label for the interface type
        val iType = printer.connectionSettings.interfaceType
        // Types other than Bluetooth, Lan and Usb fall back to the enum's `toString()`.
        val interfaceName = when (iType) {
            InterfaceType.Bluetooth -> "BT"
            InterfaceType.Lan -> "LAN"
            InterfaceType.Usb -> "USB"
            else -> iType.toString()
        }

        // Port name prefixed with the interface type, e.g. "BT:<identifier>"
        val portName = when (iType) {
            InterfaceType.Bluetooth -> "BT:${printer.connectionSettings.identifier ?: ""}"
            // Lan gets a "TCP:" prefix while its label is "LAN", so identifier abc gives portName
            // "TCP:abc" and interface "LAN".
            InterfaceType.Lan -> "TCP:${printer.connectionSettings.identifier ?: ""}"
            InterfaceType.Usb -> "USB:${printer.connectionSettings.identifier ?: ""}"
            else -> printer.connectionSettings.identifier ?: ""
        }
        portObj.put("portName", portName)
        portObj.put("interface", interfaceName)

        // If the information or the model is null, the name becomes "STAR".
        val modelStr = printer.information?.model?.toString() ?: "STAR"
        portObj.put("modelName", modelStr)
        // Entries are not deduplicated, so a printer reported twice appears twice.
        ports.put(portObj)
    }

    override fun onDiscoveryFinished() {
        Log.d(plugin.TAG, "onDiscoveryFinished, ${ports.length()} printers found")
        // The call is resolved on the main dispatcher, not inline; a fresh scope is made for each
        // finish.
        CoroutineScope(Dispatchers.Main).launch {
            val result = JSObject()
            result.put("ports", ports)
            call.resolve(result)
        }
    }
}
