package com.starmicronics.stario10

/**
 * Receives cash drawer changes while the printer is monitored. Every callback has an empty default
 * body, so an implementation overrides only the events it needs.
 */
interface DrawerDelegate {
    /**
     * The drawer open/close signal changed.
     *
     * @param openCloseSignal New state of the open/close signal
     */
    fun onOpenCloseSignalSwitched(openCloseSignal: Boolean) {}

    /**
     * Monitoring failed to talk to the printer.
     *
     * @param e StarIO10 SDK error object
     */
    fun onCommunicationError(e: StarIO10Exception) {}
}
