/*
 * Holds a process-wide switch for diagnostic log collection and upload. A lazily created singleton
 * exposes it as isEnabled, which reads and writes the same companion flag as the internal
 * accessors.
 */
package com.starmicronics.stario10

class StarIO10DiagInfoUpload private constructor() {
    companion object {
        @Volatile
        private var instance: StarIO10DiagInfoUpload? = null

        /**
         * Starts as true, so collection stays on until isEnabled or setLogCollectAndUploadEnabled
         * turns it off.
         */
        private var logCollectAndUploadEnabled: Boolean = true

        internal fun isLogCollectAndUploadEnabled(): Boolean {
            return logCollectAndUploadEnabled
        }

        internal fun setLogCollectAndUploadEnabled(value: Boolean) {
            logCollectAndUploadEnabled = value
        }

        /**
         * Get singleton instance of the `StarIO10DiagInfoUpload`.
         *
         * @return An instance of the StarIO10DiagInfoUpload.
         */
        fun getInstance(): StarIO10DiagInfoUpload {
            // The unlocked read skips locking once the instance exists, and the second check under
            // the lock keeps two threads from each creating one.
            return instance ?: synchronized(this) {
                instance ?: StarIO10DiagInfoUpload().also {
                    instance = it
                }
            }
        }
    }

    /**
     * Diagnostic information upload feature enable/disable.
     */
    var isEnabled: Boolean
        get() = logCollectAndUploadEnabled
        set(value) {
            logCollectAndUploadEnabled = value
        }
}
