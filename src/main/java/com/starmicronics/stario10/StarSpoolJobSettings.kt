/*
 * Options for one spool job. The no-argument constructor keeps retry on, timeout 0 and an empty
 * note.
 */
package com.starmicronics.stario10

class StarSpoolJobSettings() {

    var isRetryEnabled: Boolean = true
        internal set
    var timeout: Int = 0
        internal set
    var note: String = ""
        internal set

    /**
     * Clamps timeout into 0..3600: -5 becomes 0, 5000 becomes 3600 and 30 stays 30. The retry flag
     * and note are stored as given.
     */
    constructor(isRetryEnabled: Boolean, timeout: Int, note: String = "") : this() {
        this.isRetryEnabled = isRetryEnabled
        if (timeout < 0) {
            this.timeout = 0
        } else if (timeout > 3600) {
            this.timeout = 3600
        } else {
            this.timeout = timeout
        }

        this.note = note
    }

    override fun toString(): String {
        return "isRetryEnabled : $isRetryEnabled, timeout : $timeout, note : $note"
    }
}
