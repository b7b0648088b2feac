// Stand-in for the Capacitor host: one call from the web side to a plugin method.
package com.getcapacitor

/**
 * The web call [methodName] with its options [data]; its result goes back through the [bridge].
 */
class PluginCall(private val bridge: Bridge, val methodName: String, val data: JSObject) {
    /** The string option [name], or null when it is missing or not a string. */
    fun getString(name: String): String? = data.opt(name) as? String

    /** Resolves the call on the web side with [data]. */
    fun resolve(data: JSObject) {
        bridge.toWeb.put("$methodName resolve $data")
    }

    /** Rejects the call on the web side with [msg]. */
    fun reject(msg: String) {
        bridge.toWeb.put("$methodName reject $msg")
    }
}
