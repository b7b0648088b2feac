package cradle.cube.pos

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

/**
 * Resolves the startBarcodeListener call with a success flag.
 */
internal fun resolveStartBarcodeListener(call: PluginCall) {
    val ret = JSObject()
    // The JavaScript side receives {success: true} on every successful start.
    ret.put("success", true)
    call.resolve(ret)
}
