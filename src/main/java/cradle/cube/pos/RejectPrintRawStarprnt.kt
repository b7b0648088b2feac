/*
 * Rejects the plugin call with the exception message, or a fixed fallback.
 */
package cradle.cube.pos

import com.getcapacitor.PluginCall

internal fun rejectPrintRawStarprnt(call: PluginCall, e: Exception) {
    call.reject(e.message ?: "printRawStarprnt failed")
}
