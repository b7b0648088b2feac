/*
 * Holds the host app, device model, OS, language and time-zone strings. It turns them into a map
 * under fixed keys for the firmware log JSON.
 */
package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware

internal class HostInfo(private val appInfo: String,
                        private val model: String,
                        private val os: String,
                        private val language: String,
                        private val timeZone: String) {

    internal fun toMap(): Map<String, Any> {
        return mapOf(
            "appInfo" to appInfo,
            "model" to model,
            "os" to os,
            "language" to language,
            "timeZone" to timeZone
        )
    }
}
