/*
 * Sets up SDK logging through a lazily created singleton. The first getInstance call points
 * StarLogger at a logs directory under the data directory and records environment details. A later
 * start writes those details, plus any text queued by addStringToHeader, as the log header only
 * once, and sets isLogging, which stop clears.
 */
package com.starmicronics.stario10

import android.content.Context
import android.os.Build
import com.starmicronics.stario10.internal.util.DataDirectory
import com.starmicronics.starlogger.StarLogger
import java.io.File

class StarIO10Logger private constructor() {
    companion object {
        @Volatile
        private var instance: StarIO10Logger? = null

        internal var isLogging = false

        private var environmentInformation: String? = null

        private var header: String? = null

        private fun getEnvironmentInformationString(context: Context): String{
            return """
            - OS: ${Build.VERSION.SDK_INT}
            - Device: ${Build.MODEL}
            - App: ${context.packageName}
            - StarIO10 Version: 1.11.1

            """.trimIndent()
        }

        private fun initialize(context: Context) {
            val logDirectoryPath = File(DataDirectory.getDataDirectory(context), "logs").path
            StarLogger.initialize(logDirectoryPath)
            environmentInformation = getEnvironmentInformationString(context)
        }

        internal fun addStringToHeader(string: String) {
            // Appends to an empty header when nothing was added yet; text added after the first
            // start is never written, because start sets the header only once.
            header = "${header ?: ""}$string"
        }

        /**
         * Get singleton instance of the `StarIO10Logger`.
         *
         * @return An instance of the StarIO10Logger.
         */
        fun getInstance(context: Context): StarIO10Logger {
            return instance ?: synchronized(this) {
                instance ?: StarIO10Logger().also {
                    instance = it
                    // This runs only for the call that creates the instance, so the context passed
                    // to any later call is ignored.
                    initialize(context)
                }
            }
        }
    }

    private var started = false

    fun start() {
        if(!started && (environmentInformation != null || header != null)){
            StarLogger.setHeader("${environmentInformation ?: ""}${header ?: ""}")
        }

        started = true
        isLogging = true
    }

    fun stop() {
        isLogging = false
    }
}
