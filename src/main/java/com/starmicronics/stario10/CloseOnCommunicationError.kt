/*
 * Awaits closing the printer and discards any exception the close raises.
 */
package com.starmicronics.stario10

internal suspend fun closeOnCommunicationError(printer: StarPrinter) {
    try {
        printer.closeAsync().await()
    } catch (e: Exception) {
        // just continue
    }
}
