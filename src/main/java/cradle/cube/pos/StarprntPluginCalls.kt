/*
 * Holds small helpers for the plugin's discovery, status and drawer calls. Discovery is stopped
 * after a fixed wait. The resolve and reject wrappers turn a result or an exception into a
 * plugin-call answer. The suspending wrappers wait for the printer's async operations.
 */
package cradle.cube.pos

import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarPrinter
import kotlinx.coroutines.delay

// ========== DISCOVERY HELPERS ==========

suspend fun stopDiscoveryAfterTimeout(plugin: StarprntPlugin, manager: StarDeviceDiscoveryManager) {
    try {
        // Waits 3000 ms. A failure from `stopDiscovery` is only logged, never passed to the
        // caller.
        delay(3000)
        try {
            Log.d(plugin.TAG, "Stopping discovery after timeout")
            manager.stopDiscovery()
        } catch (e: Exception) {
            Log.e(plugin.TAG, "stopDiscovery error", e)
        }
    } catch (e: Exception) {
        Log.e(plugin.TAG, "stopDiscovery error", e)
    }
}

fun rejectDiscover(call: PluginCall, e: Exception) {
    // A null exception message falls back to a fixed text; the same pattern is used in
    // `rejectGetStatus` and `rejectOpenDrawer`.
    call.reject(e.message ?: "discover failed")
}

// ========== CONNECTION HELPERS ==========

fun resolveForceClose(call: PluginCall) {
    val ret = JSObject()
    // The result is always success true.
    ret.put("success", true)
    call.resolve(ret)
}

fun resolveStatus(call: PluginCall, ret: JSObject) {
    // Passes `ret` to the call unchanged.
    call.resolve(ret)
}

fun rejectGetStatus(call: PluginCall, e: Exception) {
    call.reject(e.message ?: "getStatus failed")
}

// ========== PRINTER HELPERS ==========

suspend fun getStatusOf(printer: StarPrinter) =
    printer.getStatusAsync().await()

suspend fun printDrawerCommand(printer: StarPrinter, command: String) {
    // Sends `command` as print data and suspends until the async print completes.
    printer.printAsync(command).await()
}

fun resolveOpenDrawer(call: PluginCall) {
    // `put` returns the object, so it can be chained inside `resolve`.
    call.resolve(
            JSObject()
                    .put("success", true)
    )
}

fun rejectOpenDrawer(call: PluginCall, e: Exception) {
    call.reject(e.message ?: "openDrawer failed")
}
