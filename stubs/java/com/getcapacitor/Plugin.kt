// Stand-in for the Capacitor host: the base class of a native plugin and its method annotation.
package com.getcapacitor

import android.app.Activity
import android.content.pm.PackageManager
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.PermissionCallback

/** Marks a plugin method the web side may call. */
@Target(AnnotationTarget.FUNCTION)
annotation class PluginMethod

/**
 * Base class of a plugin: reaches the [bridge], sends events to the web side and checks and
 * requests the permissions named in its [CapacitorPlugin] annotation.
 */
open class Plugin {
    /** The bridge that loaded this plugin. */
    lateinit var bridge: Bridge
        internal set

    /** Sends the event [eventName] with [data] to the web side's listeners. */
    fun notifyListeners(eventName: String, data: JSObject) {
        // Queued even with no listener, unlike Capacitor, which drops such events unless asked to
        // retain them.
        bridge.toWeb.put("event $eventName $data")
    }

    /** Whether the OS reports [permission] as granted to the app. */
    fun hasPermission(permission: String): Boolean =
        bridge.context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** Whether every permission of every alias in the plugin's annotation is granted. */
    fun hasRequiredPermissions(): Boolean =
        javaClass.getAnnotation(CapacitorPlugin::class.java).permissions.all { p -> p.strings.all { hasPermission(it) } }

    /**
     * Asks the OS for the permissions of [aliases]; the OS answers from the app's permission state,
     * and the `@PermissionCallback` method named [callbackName] then gets [call].
     */
    fun requestPermissionForAliases(aliases: Array<String>, call: PluginCall, callbackName: String) {
        val strings = javaClass.getAnnotation(CapacitorPlugin::class.java).permissions
            .filter { it.alias in aliases }.flatMap { it.strings.toList() }
        (bridge.context as Activity).requestPermissions(strings.toTypedArray(), 0)
        val callback = javaClass.getDeclaredMethod(callbackName, PluginCall::class.java)
        check(callback.isAnnotationPresent(PermissionCallback::class.java)) { "$callbackName is not a @PermissionCallback" }
        callback.isAccessible = true
        // The callback runs at once, not after the OS answers as in Capacitor, so it may see the
        // old permission state.
        callback.invoke(this, call)
    }

    /** [requestPermissionForAliases] for the single [alias]. */
    fun requestPermissionForAlias(alias: String, call: PluginCall, callbackName: String) =
        requestPermissionForAliases(arrayOf(alias), call, callbackName)
}
