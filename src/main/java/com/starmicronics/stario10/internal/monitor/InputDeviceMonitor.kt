/*
 * Watches an input device through two polling exchanges: a ModeFlagsParser flag that tracks the
 * connection, and a LengthPrefixedParser that extracts received data. getCommandBytes sends both
 * requests in one list. consumeResponse hands the same whole reply to both parsers. It calls
 * onConnected or onDisconnected when the flag changes, and onDataReceived for each successful
 * parse with a non-empty payload. Printer status is not used.
 */
package com.starmicronics.stario10.internal.monitor

import com.starmicronics.stario10.InputDeviceDelegate
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.commandparser.LengthPrefixedParser
import com.starmicronics.stario10.internal.commandparser.ModeFlagsParser
import com.starmicronics.stario10.internal.commandparser.ParseStatus
import com.starmicronics.stario10.internal.log.LogHelper

internal open class InputDeviceMonitor(private val delegate: InputDeviceDelegate?) : StatusMonitor {
    /**
     * Null before the first successful command parse, so the first flag value always notifies
     * once.
     */
    private var lastState: Boolean? = null

    /**
     * Protected and open so a subclass can supply different parsers; both building the request and
     * handling the reply go through these properties.
     */
    protected open val dataParser: LengthPrefixedParser = LengthPrefixedParser()
    protected open val commandParser: ModeFlagsParser = ModeFlagsParser()

    private fun handleFlagsChange(prev: Boolean?, next: Boolean) {
        if (prev != next) {
            if (next) notifyConnected() else notifyDisconnected()
        }
    }

    private fun notifyConnected(){
        if (delegate != null) {
            LogHelper.createEntry(this).info { LogHelper.formatParameters() }
        }

        delegate?.onConnected()
    }

    private fun notifyDisconnected(){
        if (delegate != null) {
            LogHelper.createEntry(this).info { LogHelper.formatParameters() }
        }

        delegate?.onDisconnected()
    }

    private fun notifyDataReceived(data: List<Byte>) {
        if (delegate != null) {
            LogHelper.createEntry(this).info { LogHelper.formatParameters(data) }
        }

        delegate?.onDataReceived(data)
    }


    private fun dispatchData(data: List<Byte>) {
        // An empty payload is dropped, so the delegate only receives actual data.
        if (data.isNotEmpty()) {
            notifyDataReceived(data)
        }
    }

    override fun onStatus(status: StarPrinterStatus) { }

    override fun requiresStatus(): Boolean = false

    private fun handleCommandResponse(response: List<Byte>): Boolean {
        val result = commandParser.parse(response, response.size)
        if (result.outcome == ParseStatus.Success) {
            handleFlagsChange(lastState, commandParser.commandOutcome)
            lastState = commandParser.commandOutcome
        }
        return result.outcome == ParseStatus.Success
    }

    private fun handleDataResponse(response: List<Byte>): Boolean {
        val result = dataParser.parse(response, response.size)
        if (result.outcome == ParseStatus.Success) {
            // A Success with a null payload dispatches nothing.
            dataParser.payload?.let { dispatchData(it) }
        }
        return result.outcome == ParseStatus.Success
    }

    /**
     * The command parser's requestCommand comes first, then the data parser's, and a new list is built
     * on each call.
     */
    override fun getCommandBytes(): List<Byte> {
        val combined = mutableListOf<Byte>()
        combined.addAll(commandParser.requestCommand)
        combined.addAll(dataParser.requestCommand)
        return combined
    }

    override fun consumeResponse(response: List<Byte>): Boolean {
        // Both handlers run before the results are combined, so the data parser still runs when
        // the command parse fails; the result is true only when both succeed.
        val commandSuccess = handleCommandResponse(response)
        val dataSuccess = handleDataResponse(response)
        return commandSuccess && dataSuccess
    }
}
