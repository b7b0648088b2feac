/*
 * Resolves the call with a result whose success field is true.
 */
package cradle.cube.pos

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

internal fun resolveShowCustomerText(call: PluginCall) {
    val ret = JSObject().put("success", true)
    call.resolve(ret)
}
