// Stand-in for the Capacitor host: the bridge between the web side and the native plugins.
package com.getcapacitor

import android.content.Context
import java.util.concurrent.LinkedBlockingQueue

/**
 * Loads the plugins, routes each web call to its `@PluginMethod` and passes what the plugins send
 * back to the web side through [toWeb].
 */
class Bridge(val context: Context, pluginClasses: List<Class<out Plugin>>) {
    private val plugins = pluginClasses.map { it.getDeclaredConstructor().newInstance().also { p -> p.bridge = this } }

    /**
     * What reaches the web side, in order: `<method> resolve <json>`, `<method> reject <message>`
     * and `event <name> <json>`.
     */
    val toWeb = LinkedBlockingQueue<String>()

    /** Makes the web call [method] with the options [json] on the plugin that has that `@PluginMethod`. */
    fun call(method: String, json: String) {
        val call = PluginCall(this, method, JSObject(json))
        val plugin = plugins.find { p -> p.javaClass.methods.any { it.name == method && it.isAnnotationPresent(PluginMethod::class.java) } }
        // The method runs on the calling thread, unlike Capacitor, which posts plugin calls to its
        // own plugin thread.
        if (plugin == null) call.reject("\"$method\" is not implemented on android")
        else plugin.javaClass.getMethod(method, PluginCall::class.java).invoke(plugin, call)
    }
}
