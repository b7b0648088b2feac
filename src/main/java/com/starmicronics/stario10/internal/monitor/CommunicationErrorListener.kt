package com.starmicronics.stario10.internal.monitor

import com.starmicronics.stario10.StarIO10Exception

/**
 * Receives communication errors from DeviceMonitor before its polling stops.
 */
internal abstract class CommunicationErrorListener {
    // Ignores the error unless overridden
    open fun onCommunicationError(e: StarIO10Exception) {
    }
}
