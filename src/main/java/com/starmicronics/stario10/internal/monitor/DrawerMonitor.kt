/*
 * Reports changes in the drawer open/close signal from the printer status feed. It sends no
 * command, accepts any response and relies entirely on onStatus.
 */
package com.starmicronics.stario10.internal.monitor

import com.starmicronics.stario10.DrawerDelegate
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.log.LogHelper

internal class DrawerMonitor(
    private val delegate: DrawerDelegate?
) : StatusMonitor {

    private var lastStatus: StarPrinterStatus? = null
    private val commandBytes: List<Byte> = emptyList()

    private fun handleStatusChange(prev: StarPrinterStatus?, next: StarPrinterStatus) {
        // The first status always notifies, because prev is null; after that, only a flip of
        // drawerOpenCloseSignal does.
        if (prev != null && prev.drawerOpenCloseSignal == next.drawerOpenCloseSignal) {
            return
        }

        notifyDrawerSignal(next.drawerOpenCloseSignal)
    }

    private fun notifyDrawerSignal(openSignal: Boolean) {
        if (delegate != null) {
            LogHelper.createEntry(this).info { LogHelper.formatParameters(openSignal) }
        }

        delegate?.onOpenCloseSignalSwitched(openSignal)
    }

    override fun onStatus(status: StarPrinterStatus) {
        handleStatusChange(lastStatus, status)
        // Stored after the comparison, so the next call compares against this status.
        lastStatus = status
    }

    override fun requiresStatus(): Boolean = true

    override fun consumeResponse(response: List<Byte>): Boolean = true

    override fun getCommandBytes(): List<Byte> = commandBytes
}
