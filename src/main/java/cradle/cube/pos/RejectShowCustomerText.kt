/*
 * Rejects the call with the exception message, falling back to fixed text.
 */
package cradle.cube.pos

import com.getcapacitor.PluginCall

internal fun rejectShowCustomerText(call: PluginCall, e: Exception) {
    call.reject(e.message ?: "showCustomerText failed")
}
