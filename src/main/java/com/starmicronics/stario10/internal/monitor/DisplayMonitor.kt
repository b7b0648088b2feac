/*
 * Tracks whether a display reports as connected by polling with its own command rather than with
 * printer status, and tells the delegate when that flag changes. The caller sends getCommandBytes
 * and passes the reply to consumeResponse. The FlagAckParser's commandOutcome then becomes the new
 * state. onStatus does nothing, since requiresStatus is false.
 */
package com.starmicronics.stario10.internal.monitor

import com.starmicronics.stario10.DisplayDelegate
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.commandparser.FlagAckParser
import com.starmicronics.stario10.internal.commandparser.ParseStatus
import com.starmicronics.stario10.internal.log.LogHelper

internal open class DisplayMonitor(
    private val delegate: DisplayDelegate?
) : StatusMonitor {

    /**
     * Null until the first successful parse, so the first outcome, true or false, always notifies
     * once.
     */
    private var lastState: Boolean? = null
    private val parser: FlagAckParser = FlagAckParser()

    private fun handleResponseChange(prev: Boolean?, next: Boolean) {
        // Repeated identical outcomes notify nothing; true after false calls onConnected, and
        // false after true calls onDisconnected.
        if (prev != next) {
            if (next) notifyConnected() else notifyDisconnected()
        }
    }

    private fun notifyConnected() {
        // An entry is logged only when there is a delegate to call.
        if (delegate != null) {
            LogHelper.createEntry(this).info { LogHelper.formatParameters() }
        }

        delegate?.onConnected()
    }

    private fun notifyDisconnected() {
        if (delegate != null) {
            LogHelper.createEntry(this).info { LogHelper.formatParameters() }
        }

        delegate?.onDisconnected()
    }


    override fun onStatus(status: StarPrinterStatus) { }

    override fun requiresStatus(): Boolean = false

    private fun handleResponse(response: List<Byte>): Boolean {
        val result = parser.parse(response, response.size)
        // A reply that the parser does not report as Success leaves lastState untouched, and the
        // method returns false.
        if (result.outcome == ParseStatus.Success) {
            handleResponseChange(lastState, parser.commandOutcome)
            lastState = parser.commandOutcome
        }
        return result.outcome == ParseStatus.Success
    }

    /**
     * The command sent next is whatever the parser reports as requestCommand.
     */
    override fun getCommandBytes(): List<Byte> = parser.requestCommand

    override fun consumeResponse(response: List<Byte>): Boolean {
        return handleResponse(response)
    }
}
