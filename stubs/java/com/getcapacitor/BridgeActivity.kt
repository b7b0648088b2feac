// Stand-in for the Capacitor host: the activity an app extends to run its web side and plugins.
package com.getcapacitor

import android.app.Activity
import android.os.Bundle

/**
 * Activity that starts a [Bridge] holding the plugins registered before [onCreate].
 */
open class BridgeActivity : Activity() {
    private val initialPlugins = mutableListOf<Class<out Plugin>>()

    /** The bridge started in [onCreate]. */
    lateinit var bridge: Bridge
        private set

    /** Registers [plugin] so the bridge loads it when it starts. */
    fun registerPlugin(plugin: Class<out Plugin>) {
        initialPlugins.add(plugin)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only registered plugins load here, unlike Capacitor, which also loads its generated
        // plugin list.
        bridge = Bridge(this, initialPlugins)
    }
}
