/*
 * Forwards initialize, log and setHeader to native code and loads the StarLogger library on first
 * use. If loading throws, the flag stays false and the next call retries.
 */
package com.starmicronics.starlogger

object StarLogger {

    private var isLoaded = false

    private fun ensureLoaded() {
        if (!isLoaded) {
            System.loadLibrary("StarLogger")
            isLoaded = true
        }
    }

    fun initialize(directoryPath: String) {
        ensureLoaded()
        initFromJni(directoryPath)
    }

    fun log(message: String) {
        ensureLoaded()
        logFromJni(message)
    }

    fun setHeader(header: String) {
        ensureLoaded()
        setHeaderFromJni(header)
    }


    private external fun setHeaderFromJni(header: String)
    private external fun initFromJni(directoryPath: String)
    private external fun logFromJni(message: String)
}
