package com.starmicronics.stario10

/**
 * Receives printer status changes while the printer is monitored. Every callback has an empty
 * default body, so an implementation overrides only the events it needs.
 */
interface PrinterDelegate {
    /** The printer went into an error state. */
    fun onError() {}

    /** The printer became ready. */
    fun onReady() {}

    /** The paper ran out. */
    fun onPaperEmpty() {}

    /** Paper is available again. */
    fun onPaperReady() {}

    /** The paper is nearly used up. */
    fun onPaperNearEmpty() {}

    /** The printer cover was opened. */
    fun onCoverOpened() {}

    /** The printer cover was closed. */
    fun onCoverClosed() {}

    /**
     * Monitoring failed to talk to the printer.
     *
     * @param e StarIO10 SDK error object
     */
    fun onCommunicationError(e: StarIO10Exception) {}
}
