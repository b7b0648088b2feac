package com.starmicronics.stario10

/**
 * Searches for printers on one or more interfaces. Make an instance with
 * StarDeviceDiscoveryManagerFactory.
 */
interface StarDeviceDiscoveryManager {
    /**
     * Receives found printers and the end of the search.
     */
    var callback: Callback?

    /**
     * Search time in milliseconds.
     */
    var discoveryTime: Int

    /**
     * Start searching; found printers are reported to the callback.
     */
    fun startDiscovery()

    /**
     * Stop searching before the discovery time has passed.
     */
    fun stopDiscovery()

    /**
     * Callback of the search.
     */
    interface Callback {
        /**
         * A printer was found.
         *
         * @param printer The found printer
         */
        fun onPrinterFound(printer: StarPrinter)

        /**
         * The search has finished.
         */
        fun onDiscoveryFinished()
    }
}
