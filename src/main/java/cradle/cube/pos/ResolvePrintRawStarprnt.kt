/*
 * Resolves the plugin call with an object whose success field is true.
 */
package cradle.cube.pos

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

internal fun resolvePrintRawStarprnt(call: PluginCall) {
    val ret = JSObject()
    ret.put("success", true)
    call.resolve(ret)
}
