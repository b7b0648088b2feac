package com.starmicronics.stario10

/**
 * Receives events of a customer display attached to the printer. Every callback has an empty
 * default body, so an implementation overrides only the events it needs.
 */
interface DisplayDelegate {
    /** The display was connected. */
    fun onConnected() {}

    /** The display was disconnected. */
    fun onDisconnected() {}

    /**
     * Monitoring failed to talk to the printer.
     *
     * @param e StarIO10 SDK error object
     */
    fun onCommunicationError(e: StarIO10Exception) {}
}
