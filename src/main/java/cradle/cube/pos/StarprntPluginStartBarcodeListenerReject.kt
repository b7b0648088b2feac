package cradle.cube.pos

import com.getcapacitor.PluginCall

/**
 * Rejects the startBarcodeListener call with the caught exception's
 * message.
 */
internal fun rejectStartBarcodeListener(call: PluginCall, e: Exception) {
    // A fixed message is used when the exception carries none.
    call.reject(e.message ?: "startBarcodeListener failed")
}
