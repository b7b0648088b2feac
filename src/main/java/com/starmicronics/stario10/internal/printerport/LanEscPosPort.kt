/*
 * LAN port for ESC/POS printers. A status query opens a second connection to the same host, parses
 * its reply with EscPosStatusParser and closes it. It then writes one NULL byte on the main
 * connection. The quick status adds a sequence number parsed from bytes read off the main
 * connection. Those bytes collect in a buffer that persists between calls and is emptied on close.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.commandparser.AbstractStatusParser
import com.starmicronics.stario10.internal.commandparser.EscPosStatusParser
import com.starmicronics.stario10.internal.commandparser.ParseStatus
import com.starmicronics.stario10.internal.commandparser.SequenceNumberParser
import com.starmicronics.stario10.internal.printercontrol.StandardPrinterControl
import com.starmicronics.stario10.internal.rawport.LanRawPort
import com.starmicronics.stario10.internal.util.BoundedBuffer
import com.starmicronics.stario10.internal.util.ControlChar
import com.starmicronics.stario10.internal.util.PortResponseReader
import com.starmicronics.stario10.internal.util.StopWatch

internal class LanEscPosPort(override val rawPort: LanRawPort): AbstractPrinterPort(rawPort), PrinterPort {
    /**
     * Keeps main-connection bytes across queryQuickStatus calls, so a sequence reply split over
     * two reads can still be parsed once it is complete.
     */
    private val buffer = BoundedBuffer<Byte>()

    override fun close() {
        super.close()
        buffer.clear()
    }

    override fun queryStatus(timeout: Int): StarPrinterStatus {
        val stopwatch = StopWatch().apply { startIfStopped() }
        // Created once, outside the retry loop, so every attempt feeds the same parser instance.
        val statusParser: AbstractStatusParser = EscPosStatusParser()

        // Each failed attempt closes its status connection and retries on a fresh one after 100 ms,
        // until the shared budget goes negative. At that point the last exception is rethrown.
        while (true) {
            // Status is read over a separate connection on port 9101
            val statusPort = LanRawPort(rawPort.identifier, 9101)
            try {
                statusPort.apply {
                    printerInfo = rawPort.printerInfo
                    // Each step gets what is left of the one budget. For example, a timeout of
                    // 2000 with 1500 ms spent gives this prepare 500.
                    prepare(timeout - stopwatch.elapsedMillis.toInt())
                }
                PortResponseReader.readResponse(statusPort, statusParser, timeout - stopwatch.elapsedMillis.toInt())
                statusPort.disconnect()
            } catch (e: StarIO10Exception) {
                if (statusPort.isOpen()) {
                    statusPort.disconnect()
                }
                if (timeout - stopwatch.elapsedMillis.toInt() < 0) {
                    throw e
                } else {
                    Thread.sleep(100)
                    continue
                }
            }
            // Sent with the remaining time. This write sits outside the try block, so its
            // exceptions are not retried and propagate to the caller.
            rawPort.write(listOf(ControlChar.NULL.byte()), timeout - stopwatch.elapsedMillis.toInt())

            return statusParser.getStatus()
        }
    }

    override fun queryQuickStatus(timeout: Int): StarPrinterStatus {
        val status = queryStatus(timeout)
        val statusParser = SequenceNumberParser()
        val bytes = readAvailableBytes(1024)

        buffer.addAll(bytes)

        // Parses the buffer's whole content. On any outcome other than Success, the bytes stay
        // buffered for the next call and the sequence number is left as it was.
        val parseResult = statusParser.parse(buffer.peekAll().toList(), buffer.available())
        if (parseResult.outcome == ParseStatus.Success) {
            status.detailInternal.sequenceNumber = statusParser.sequenceNumber
            buffer.removeRange(parseResult.bounds)
        }

        return status
    }

    override fun resetPrinter(timeout: Int) {
        sendResetCommand(timeout)
    }

    private fun sendResetCommand(timeout: Int) {
        val printerControl = StandardPrinterControl(this)
        printerControl.resetPrinter(timeout)
    }
}
