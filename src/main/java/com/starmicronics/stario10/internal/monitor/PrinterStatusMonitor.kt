/*
 * Turns successive printer status readings into delegate callbacks for changes in error,
 * paper-empty, paper-near-empty and cover state. It sends no commands and always reports its
 * response as done, so it only acts through onStatus. Each reading is compared with lastStatus;
 * the first reading has nothing to compare with, so it reports ready or error, paper ready or
 * empty, and cover opened or closed. On that first reading, near-empty is reported only if it is
 * set. The order of the four checks sets the callback order.
 */
package com.starmicronics.stario10.internal.monitor

import com.starmicronics.stario10.PrinterDelegate
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.log.LogHelper

/**
 * The delegate is nullable, so each notify call logs and calls it only when present.
 */
internal class PrinterStatusMonitor(private val delegate: PrinterDelegate?) : StatusMonitor {
    private val commandBytes: List<Byte> = emptyList()
    private var lastStatus: StarPrinterStatus? = null

    override fun getCommandBytes(): List<Byte> = commandBytes

    /**
     * Returning true lets DeviceMonitor drop this monitor from its waiting list on the first scan.
     */
    override fun consumeResponse(response: List<Byte>): Boolean {
        // This isn't actually a command-monitor, so we can pretend that we've received a response.
        return true
    }

    override fun requiresStatus(): Boolean {
        // We're monitoring printer status, so yes.
        return true
    }

    override fun onStatus(status: StarPrinterStatus) {
        val last = lastStatus
        updateErrorState(last, status)
        updatePaperState(last, status)
        updatePaperNearEmptyState(last, status)
        updateCoverState(last, status)

        // Stored only after all checks, so they compare against the previous reading rather than
        // this one.
        lastStatus = status
    }

    private fun updateErrorState(prevStatus: StarPrinterStatus?, nextStatus: StarPrinterStatus) {
        // Don't take action if the error state hasn't changed.
        if (prevStatus != null && prevStatus.hasError == nextStatus.hasError) {
            return
        }

        if (nextStatus.hasError) {
            notifyError()
        } else {
            notifyReady()
        }
    }

    private fun updatePaperState(prevStatus: StarPrinterStatus?, nextStatus: StarPrinterStatus) {
        // Don't take action if the paper empty state hasn't changed.
        if (prevStatus != null && prevStatus.paperEmpty == nextStatus.paperEmpty) {
            return
        }

        if (nextStatus.paperEmpty) {
            notifyPaperEmpty()
        } else {
            notifyPaperReady()
        }
    }

    /**
     * Only a change from not-near-empty to near-empty fires; e.g. false then true calls
     * notifyPaperNearEmpty, while true then false calls nothing. With no previous reading, the
     * check below fires only if near-empty is already set.
     */
    private fun updatePaperNearEmptyState(
        prevStatus: StarPrinterStatus?,
        nextStatus: StarPrinterStatus,
    ) {
        // Don't take action if either the paper-near-empty state hasn't changed, or we has
        // transitioned to ready.
        if (prevStatus != null &&
            (prevStatus.paperNearEmpty == nextStatus.paperNearEmpty || !nextStatus.paperNearEmpty)
        ) {
            return
        }

        if (nextStatus.paperNearEmpty) {
            notifyPaperNearEmpty()
        }
    }

    private fun updateCoverState(prevStatus: StarPrinterStatus?, nextStatus: StarPrinterStatus) {
        // Don't take action if the cover hasn't been opened or closed.
        if (prevStatus != null && prevStatus.coverOpen == nextStatus.coverOpen) {
            return
        }

        if (nextStatus.coverOpen) {
            notifyCoverOpened()
        } else {
            notifyCoverClosed()
        }
    }

    private fun notifyError() {
        if (delegate != null) {
            LogHelper.getLogger(this).log { LogHelper.traceMessage() }
        }
        delegate?.onError()
    }

    private fun notifyReady() {
        if (delegate != null) {
            LogHelper.getLogger(this).log { LogHelper.traceMessage() }
        }
        delegate?.onReady()
    }

    private fun notifyPaperEmpty() {
        if (delegate != null) {
            LogHelper.getLogger(this).log { LogHelper.traceMessage() }
        }
        delegate?.onPaperEmpty()
    }

    private fun notifyPaperReady() {
        if (delegate != null) {
            LogHelper.getLogger(this).log { LogHelper.traceMessage() }
        }
        delegate?.onPaperReady()
    }

    private fun notifyPaperNearEmpty() {
        if (delegate != null) {
            LogHelper.getLogger(this).log { LogHelper.traceMessage() }
        }
        delegate?.onPaperNearEmpty()
    }

    private fun notifyCoverClosed() {
        if (delegate != null) {
            LogHelper.getLogger(this).log { LogHelper.traceMessage() }
        }
        delegate?.onCoverClosed()
    }

    private fun notifyCoverOpened() {
        if (delegate != null) {
            LogHelper.getLogger(this).log { LogHelper.traceMessage() }
        }
        delegate?.onCoverOpened()
    }
}
