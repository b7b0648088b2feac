/*
 * Sends a parser's request command to a printer or raw port, then polls the port until the parser
 * accepts or rejects what has arrived. Both readResponse overloads lead into readUntilComplete,
 * which dispatches each port operation through a type check, so one loop serves either port kind.
 * Peeked bytes are not taken off the port until the parser reports success, and then only the
 * parsed bounds are read.
 */
package com.starmicronics.stario10.internal.util

import android.util.Range
import com.starmicronics.stario10.StarIO10BadResponseException
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.commandparser.ParseStatus
import com.starmicronics.stario10.internal.commandparser.ResponseParser
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.rawport.RawPort

internal class PortResponseReader {
    companion object {
        fun readResponse(
            port: PrinterPort,
            parser: ResponseParser,
            timeoutToReadMillis: Int,
            shouldWrite: Boolean = true,
        ) {
            readUntilComplete(port, parser, timeoutToReadMillis, shouldWrite)
        }

        fun readResponse(
            port: RawPort,
            parser: ResponseParser,
            timeoutToReadMillis: Int,
            shouldWrite: Boolean = true,
        ) {
            readUntilComplete(port, parser, timeoutToReadMillis, shouldWrite)
        }

        private fun readUntilComplete(
            port: Any,
            parser: ResponseParser,
            timeoutToReadMillis: Int,
            shouldWrite: Boolean
        ) {
            // The timer starts before the write, so write time counts toward timeoutToReadMillis
            // and the write is given nearly the whole budget.
            val writeTimer = StopWatch().apply { startIfStopped() }

            if (shouldWrite) {
                writeData(
                    port = port,
                    command = parser.requestCommand,
                    timeoutMillis = timeoutToReadMillis - writeTimer.getElapsedMillis().toInt()
                )
            }

            // A port that is neither RawPort nor PrinterPort reads as closed, so the loop is
            // skipped and OpenFailed is thrown.
            while (isPortOpen(port)) {
                // Peeks at up to 65535 bytes per pass; each parse sees the data returned by this
                // call.
                val readResponse = peekBytes(port = port, 65535)

                if (readResponse.isNotEmpty()) {
                    // Peeked bytes stay on the port, so each pass parses everything received so
                    // far; any outcome other than Success or Failure keeps the loop polling.
                    val parseResult = parser.parse(readResponse, readResponse.size)

                    if (parseResult.outcome == ParseStatus.Success) {
                        // Reads the bytes within the parsed bounds off the port; the returned list
                        // is not used.
                        readBytesInRange(port = port, range = parseResult.bounds)
                        return
                    } else if (parseResult.outcome == ParseStatus.Failure) {
                        val ex = StarIO10BadResponseException(StarIO10ErrorMessage.BadResponseFromDevice.errorMessage)
                        LogHelper.getLogger(this).e { LogHelper.debugNullable(ex) }
                        throw ex
                    }
                }

                // The comparison is strict: with a 3000 ms budget the timeout fires once elapsed
                // time reaches 3001 ms, checked after each pass.
                if (timeoutToReadMillis < writeTimer.getElapsedMillis()) {
                    val ex = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorMessage)
                    LogHelper.getLogger(this).e { LogHelper.debugNullable(ex) }
                    throw ex
                }
                // Sleeps 10 ms between passes so polling does not spin.
                Thread.sleep(10L)
            }

            val ex = StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.errorMessage)
            LogHelper.getLogger(this).e { LogHelper.debugNullable(ex) }
            throw ex
        }

        private fun isPortOpen(port: Any): Boolean {
            return when (port) {
                is RawPort -> port.isOpen()
                is PrinterPort -> port.isOpen
                else -> false
            }
        }

        /**
         * Ports of any other type are ignored here, so nothing is written.
         */
        private fun writeData(port: Any, command: List<Byte>, timeoutMillis: Int) {
            when (port) {
                is RawPort -> port.write(data = command, timeout = timeoutMillis)

                is PrinterPort -> port.writeBytes(
                    bytes = command,
                    timeout = timeoutMillis
                )
            }
        }

        private fun peekBytes(port: Any, size: Int): List<Byte> {
            return when (port) {
                is RawPort -> port.peek(size = size)

                is PrinterPort -> port.peekBytes(size = size)

                else -> emptyList()
            }
        }

        private fun readBytesInRange(port: Any, range: Range<Int>): List<Byte> {
            return when (port) {
                is RawPort -> port.readRange(range = range)

                is PrinterPort -> port.readBytesInRange(range = range)

                else -> emptyList()
            }
        }
    }
}
