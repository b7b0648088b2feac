/*
 * Combines AutoStatusParser and SequenceNumberParser to read printer status from a buffer where
 * sequence-counter frames may be mixed in. parse first removes every counter frame, then looks for
 * the status bytes at each offset of what remains. readStatus returns the status object with the
 * counter attached when one was parsed.
 */
package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.extension.removeRange

internal class StatusReader: ResponseParser {
    private val statusParser= AutoStatusParser()
    private val sequenceParser = SequenceNumberParser()
    /**
     * Only the auto-status request is sent; counter frames are parsed only if they arrive in the
     * same data.
     */
    private val commandBytes = statusParser.requestCommand

    override val requestCommand: List<Byte>
        get() = commandBytes

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        var result = ParseResult(ParseStatus.Incomplete)
        var view = data
        var viewLength = length
        var etbParseResult = sequenceParser.parse(data, viewLength)

        // Strip sequence number responses before looking for the status bytes
        while (etbParseResult.outcome == ParseStatus.Success) {
            // Removes the frame from a copy, so the caller's list is not changed. Each pass
            // rescans from the start until no frame is left.
            view = view.toMutableList().also { it.removeRange(etbParseResult.bounds.lower, etbParseResult.bounds.upper) }
            viewLength -= etbParseResult.bounds.upper - etbParseResult.bounds.lower
            etbParseResult = sequenceParser.parse(view, viewLength)
        }

        if (viewLength > 0) {
            for (k in 0 until viewLength) {
                // Tries each start offset in turn and keeps the first result that is not Failure.
                // On Success, its bounds are relative to that offset within the stripped view, not
                // to the original data.
                result = statusParser.parse((view.toByteArray().copyOfRange(k, view.size)).toList(), viewLength - k)

                if (result.outcome != ParseStatus.Failure) {
                    break
                }
            }

            // If every offset fails, the result is reported as Incomplete so that the caller waits
            // for more bytes.
            return if (result.outcome != ParseStatus.Failure) {
                result
            } else {
                ParseResult(ParseStatus.Incomplete)
            }
        }

        // Reached only when nothing is left after stripping, which returns the initial Incomplete.
        return result
    }

    fun readStatus(): StarPrinterStatus {
        // Throws if no status byte has been parsed.
        val status = statusParser.statusValue

        // The counter is optional: if no counter frame was ever parsed, the getter throws and the
        // status is returned without etbCounter being set.
        try {
            status.detailInternal.etbCounter = sequenceParser.sequenceNumberValue
        } catch (e: Exception) {
            return status
        }

        return status
    }
}
