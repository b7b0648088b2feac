/*
 * Implements the shared PrinterPort behaviour over one RawPort. Reads, peeks, writes and close
 * pass straight through to the raw port. getStatus and getQuickStatus call the subclass hooks and
 * log the status those hooks return. readBytesWithTimeout polls non-blocking reads until exactly
 * size bytes arrive or the timeout passes. setTimeout prepares the raw port and then resets the
 * printer, both from one time budget.
 */
package com.starmicronics.stario10.internal.printerport

import android.util.Range
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.rawport.RawPort
import com.starmicronics.stario10.internal.util.StopWatch

internal abstract class AbstractPrinterPort(override val rawPort: RawPort): PrinterPort {
    override var emulation: StarPrinterEmulation = StarPrinterEmulation.Unknown
    override val isOpen: Boolean get() = rawPort.isOpen()

    override fun open() {
        // Only discards pending input. Several subclasses call this at the start of queryStatus so
        // that stale bytes do not reach their parser.
        rawPort.discardInput()
    }

    override fun getStatus(timeout: Int): StarPrinterStatus {
        val status = queryStatus(timeout)
        LogHelper.formatter.loggerFor(this).log { LogHelper.formatter.statusText(status) }
        return status
    }

    override fun getQuickStatus(timeout: Int): StarPrinterStatus {
        val status= queryQuickStatus(timeout)
        LogHelper.formatter.loggerFor(this).log { LogHelper.formatter.statusText(status) }
        return status
    }

    override fun peekBytes(size: Int): List<Byte> {
        return rawPort.peek(size)
    }

    override fun readBytesWithTimeout(size: Int, timeout: Int): List<Byte> {
        val bytes = mutableListOf<Byte>()
        val stopWatch = StopWatch().apply { startIfStopped() }

        do {
            // Requests only the bytes still missing. For example, with size 8 and 5 bytes already
            // read, it asks for 3.
            val chunkSize = size - bytes.size
            val chunk = readAvailableBytes(chunkSize)
            bytes.addAll(chunk)

            if (bytes.size == size) {
                break
            }

            // The check comes after each read, so even a timeout of 0 makes one read. It throws
            // only once the elapsed time exceeds the timeout.
            if (timeout < stopWatch.elapsedMillis) {
                val e = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorMessage)
                LogHelper.formatter.loggerFor(this).log { LogHelper.formatter.errorText(e) }
                throw e
            }
            
            Thread.sleep(10)
        } while (true)

        return bytes
    }
    
    override fun readBytesInRange(range: Range<Int>): List<Byte> {
        return rawPort.readRange(range)
    }

    override fun writeBytes(bytes:List<Byte>, timeout:Int) {
        rawPort.write(bytes, timeout)
    }

    override fun readAvailableBytes(maxCount: Int): List<Byte> {
        return rawPort.read(maxCount)
    }

    override fun setTimeout(timeout: Int) {
        val stopWatch = StopWatch().apply { startIfStopped() }
        // Both steps draw on one budget, so the reset gets whatever prepare left. For example, a
        // timeout of 3000 with prepare taking 1200 ms gives resetPrinter 1800.
        rawPort.prepare(timeout - stopWatch.elapsedMillis.toInt())
        resetPrinter(timeout - stopWatch.elapsedMillis.toInt())
    }

    override fun close() {
        rawPort.disconnect()
    }

    protected abstract fun queryStatus(timeout: Int): StarPrinterStatus
    protected abstract fun queryQuickStatus(timeout:Int): StarPrinterStatus
}
