package com.starmicronics.stario10

/**
 * Receives events of an input device (such as a barcode reader) attached to the printer. Every
 * callback has an empty default body, so an implementation overrides only the events it needs.
 */
interface InputDeviceDelegate {
    /** The input device was connected. */
    fun onConnected() {}

    /** The input device was disconnected. */
    fun onDisconnected() {}

    /**
     * The input device sent data.
     *
     * @param data Received bytes
     */
    fun onDataReceived(data: List<Byte>) {}

    /**
     * Monitoring failed to talk to the printer.
     *
     * @param e StarIO10 SDK error object
     */
    fun onCommunicationError(e: StarIO10Exception) {}
}
