/*
 * Contract DeviceMonitor polls: a monitor may request status, send command bytes, and claim
 * responses.
 */
package com.starmicronics.stario10.internal.monitor

import com.starmicronics.stario10.StarPrinterStatus

internal interface StatusMonitor {
    fun requiresStatus(): Boolean
    fun onStatus(status: StarPrinterStatus)
    fun getCommandBytes(): List<Byte>
    fun consumeResponse(response: List<Byte>): Boolean
}
