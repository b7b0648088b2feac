/*
 * Reads printer status from a USB raw port by parsing bytes already waiting on the port. This
 * class writes no status request itself. open, queryStatus and queryQuickStatus all go through
 * readStatus, which parses pending bytes in chunks of up to 1024. queryStatus repeats readStatus
 * every 10 ms until it gets a status or the timeout passes, and then throws a communication
 * exception. resetPrinter sends a reset through PrinterControl.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.commandparser.EmulationDisabledParser
import com.starmicronics.stario10.internal.commandparser.ParseStatus
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.printercontrol.PrinterControl
import com.starmicronics.stario10.internal.rawport.UsbRawPort
import com.starmicronics.stario10.internal.util.StopWatch

internal class PollingPrinterPort(rawPort: UsbRawPort) : AbstractPrinterPort(rawPort) {

    /**
     * Opening reads and parses whatever bytes are pending and drops the result, so later queries
     * start from newer data.
     */
    override fun open() {
        readStatus()
    }

    override fun resetPrinter(timeout: Int) {
        sendStatusRequest(timeout)
    }

    override fun queryStatus(timeout: Int): StarPrinterStatus {
        val stopWatch = StopWatch().also { it.startIfStopped() }
        var starPrinterStatus: StarPrinterStatus? = null

        do {
            starPrinterStatus = this.readStatus()
            // The timeout is compared with getElapsedMillis, so it is in milliseconds. For
            // example, a timeout of 100 allows about ten 10 ms sleeps before a null status leads
            // to the exception below.
            if (starPrinterStatus != null || timeout <= stopWatch.getElapsedMillis()) {
                break
            }
            Thread.sleep(10L)
        } while (true)

        if (starPrinterStatus == null) {
            val exception = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorMessage)
            LogHelper.logger(this).log { LogHelper.describe(exception) }
            throw exception
        }

        return starPrinterStatus
    }

    override fun queryQuickStatus(timeout: Int): StarPrinterStatus = queryStatus(timeout)

    private fun readStatus(): StarPrinterStatus? {
        var successCount = 0
        var outcome: StarPrinterStatus? = null

        do {
            // Each chunk gets a fresh parser, so no parse state carries from one chunk to the
            // next.
            val parser = EmulationDisabledParser(this.emulation)
            val rawBytes = readAvailableBytes(1024)
            val result = parser.parse(rawBytes, rawBytes.size)
            // The loop goes on while reads return bytes and either the chunk was not fully
            // consumed or fewer than two successes were seen. An empty read stops it at once, and
            // the last successful status is returned.
            val consumed = result.bounds.upper - result.bounds.lower

            if (result.outcome == ParseStatus.Success) {
                outcome = parser.status
                successCount++
            }
        } while (rawBytes.isNotEmpty() && (consumed != rawBytes.size || successCount < 2))

        return outcome
    }

    private fun sendStatusRequest(timeout: Int) {
        val control = PrinterControl(this)
        control.sendReset(timeout)
    }
}
