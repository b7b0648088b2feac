/*
 * Gets printer status over a LAN raw port in one of three ways: a status request on the same
 * connection, a second connection on port 9101, or, when the printer name contains the given
 * string, status frames that arrive on their own. drainResponses moves every incoming byte into
 * rawBuffer, parses status frames out of it, stores each frame's status in automaticStatus, and
 * appends its payload to parsedBuffer. The overridden read and peek methods serve data only from
 * parsedBuffer. automaticStatus is lateinit and is set only by resetPrinter or by a frame found
 * while draining, so an automatic-status query needs one of these to have run first.
 */
package com.starmicronics.stario10.internal.printerport

import android.util.Range
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10InUseException
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.MiscCommands
import com.starmicronics.stario10.internal.commandparser.EmulationDisabledParser
import com.starmicronics.stario10.internal.commandparser.EmulationEnabledParser
import com.starmicronics.stario10.internal.commandparser.ParseStatus
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.printercontrol.PrinterControl
import com.starmicronics.stario10.internal.rawport.LanRawPort
import com.starmicronics.stario10.internal.util.BoundedBuffer
import com.starmicronics.stario10.internal.util.ControlChar
import com.starmicronics.stario10.internal.util.PortResponseReader
import com.starmicronics.stario10.internal.util.StopWatch

internal class Tcp9100StatusPort(
    override val rawPort: LanRawPort,
    private val getStatusViaTcp9100: Boolean
) : AbstractPrinterPort(rawPort) {

    private val rawBuffer = BoundedBuffer<Byte>()
    private val parsedBuffer = BoundedBuffer<Byte>()

    /**
     * This is decided from printerInfo when the object is built; a null printerInfo or name gives
     * false.
     */
    private var hasAutomaticStatus = rawPort.printerInfo?.name?.contains("IFBD-HE05/06") == true
    private lateinit var automaticStatus: StarPrinterStatus

    /**
     * Every read or peek drains the port first, so callers only see bytes that have passed through
     * the frame parser.
     */
    override fun readBytesInRange(range: Range<Int>): List<Byte> {
        drainResponses()
        return parsedBuffer.takeRange(range).toList()
    }

    override fun readAvailableBytes(size: Int): List<Byte> {
        drainResponses()
        return parsedBuffer.take(size).toList()
    }

    override fun peekBytes(size: Int): List<Byte> {
        drainResponses()
        return parsedBuffer.peek(size).toList()
    }

    /**
     * Both buffers are cleared after the base close, so no bytes from this connection are served
     * after a reopen.
     */
    override fun close() {
        super.close()
        rawBuffer.clear()
        parsedBuffer.clear()
    }

    override fun queryStatus(timeout: Int): StarPrinterStatus {
        // No request is written in this case; the result is whatever the latest frame or
        // resetPrinter stored.
        if (hasAutomaticStatus) {
            drainResponses()
            return automaticStatus
        }

        // Each later step gets the timeout minus the time already spent, so the whole call shares
        // one budget. For example, with a timeout of 3000 and 1200 ms spent, the next step gets
        // 1800.
        val stopWatch = StopWatch().also { it.startIfStopped() }

        this.open()

        val parser = EmulationDisabledParser(emulation)

        if (getStatusViaTcp9100) {
            parser.requestCommand = MiscCommands.StatusBackCommands.build().toList()
            PortResponseReader.readResponse(this.rawPort, parser, timeout - stopWatch.getElapsedMillis().toInt())
            return parser.status
        } else {
            // Status is read over a separate connection on port 9101, retried until the timeout has passed
            while (true) {
                val rawPort9101 = LanRawPort(
                    identifier = this.rawPort.identifier,
                    port = 9101
                )
                try {
                    rawPort9101.printerInfo = this.rawPort.printerInfo
                    rawPort9101.prepare(timeout - stopWatch.getElapsedMillis().toInt())

                    // Padding bytes are written instead of the status request, and the reply on
                    // the 9101 connection is parsed into parser.status.
                    parser.requestCommand = MiscCommands.PaddingCommands.buildPadding().toList()
                    PortResponseReader.readResponse(rawPort9101, parser, timeout - stopWatch.getElapsedMillis().toInt())

                    rawPort9101.close()
                } catch (e: StarIO10Exception) {
                    if (rawPort9101.isOpen()) {
                        rawPort9101.close()
                    }
                    // Failures are retried every 100 ms while budget remains; once elapsed time
                    // exceeds the timeout, the last exception is rethrown.
                    if (timeout - stopWatch.getElapsedMillis().toInt() < 0) {
                        throw e
                    }
                    Thread.sleep(100)
                    continue
                }
                // After a successful 9101 read, one NULL byte is written on the main connection
                // with the remaining budget, and then the status is returned.
                this.rawPort.write(listOf(ControlChar.NULL.value), timeout - stopWatch.getElapsedMillis().toInt())
                return parser.status
            }
        }
    }

    override fun queryQuickStatus(timeout: Int): StarPrinterStatus = queryStatus(timeout)

    override fun resetPrinter(timeout: Int) {
        if (hasAutomaticStatus) {
            val stopWatch = StopWatch().also { it.startIfStopped() }

            val parser = EmulationEnabledParser(emulation)

            try {
                // With shouldWrite = false the reply is only read, and it is parsed with
                // EmulationEnabledParser. Any failure is logged and rethrown as the device being
                // in use by another host.
                PortResponseReader.readResponse(this.rawPort, parser, timeout - stopWatch.getElapsedMillis().toInt(), shouldWrite = false)
            } catch (e: Exception) {
                val starIO10InUseException = StarIO10InUseException(StarIO10ErrorMessage.TheDeviceIsInUseByAnotherHost.errorMessage)
                LogHelper.logger(this).log { LogHelper.describe(starIO10InUseException) }
                throw starIO10InUseException
            }

            automaticStatus = parser.status
        } else {
            sendStatusRequest(timeout)
        }
    }

    private fun sendStatusRequest(timeout: Int) {
        PrinterControl(this).discardResponses(timeout)
    }

    // Moves all pending bytes into rawBuffer, then splits off status frames and keeps their payload
    private fun drainResponses() {
        // super is called because this class's own readAvailableBytes drains first and would
        // recurse.
        do {
            val bytes = super.readAvailableBytes(1024)
            if (bytes.isEmpty()) {
                break
            }
            rawBuffer.addAll(bytes)
        } while (true)

        val buffer = rawBuffer.peekAll().toByteArray()
        val subBuffer = mutableListOf<Byte>()

        // Bytes are added to subBuffer one at a time and reparsed from its start with a fresh
        // parser. On Success, subBuffer.size bytes are removed from the front of rawBuffer; on
        // Failure only subBuffer is reset. Trailing bytes of an incomplete frame stay in rawBuffer
        // for the next drain. For example, a 10-byte frame followed by 3 bytes leaves those 3
        // bytes in rawBuffer.
        buffer.forEach {
            subBuffer.add(it)
            val parser = EmulationDisabledParser(emulation)
            val result = parser.parse(subBuffer, subBuffer.size)

            if (result.outcome == ParseStatus.Success) {
                automaticStatus = parser.status
                parsedBuffer.addAll(parser.payload)
                rawBuffer.removeRange(Range(0, subBuffer.size))
                subBuffer.clear()
            } else if (result.outcome == ParseStatus.Failure) {
                subBuffer.clear()
            }
        }
    }
}
