package cradle.cube.pos

import com.getcapacitor.PluginCall

/**
 * Falls back to a fixed message when the exception carries none, so reject always gets text.
 */
internal fun printRawStarprntError(call: PluginCall, e: Exception) {
    call.reject(e.message ?: "printRawStarprnt failed")
}
