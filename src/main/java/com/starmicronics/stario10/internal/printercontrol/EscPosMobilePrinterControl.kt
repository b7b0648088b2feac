/*
 * Runs the prepare and finish steps for printers on the EscPosMobile emulation, on top of
 * BasePrinterControl. Each call gets one timeout budget: a StopWatch starts at entry and every
 * port call receives only the time left. prepare checks the status, sends a partial cut and a full
 * cut together, expects a one-byte reply of 0x26 or 0x27, then sends one more partial cut. finish
 * sends a full cut, checks the same one-byte reply, then checks the status. Every failure is
 * logged before it is thrown.
 */
package com.starmicronics.stario10.internal.printercontrol

import com.starmicronics.stario10.StarIO10BadResponseException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10UnprintableException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.PrintModeCommands
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.util.StopWatch

internal class EscPosMobilePrinterControl(port: PrinterPort,
                                          spoolPrintSupported: Boolean = false,
                                          starConfigSupported: Boolean = false)
    : BasePrinterControl(port, spoolPrintSupported, starConfigSupported) {

    override fun prepare(timeout: Int) {
        val stopWatch = StopWatch()

        stopWatch.startIfStopped()

        // The time left is the whole timeout minus the time already used; for example, a timeout
        // of 5000 with 120 ms gone gives getStatus 4880.
        val status = port.getStatus(timeout - stopWatch.getElapsedMillis().toInt())

        // A status that reports an error stops the call before any cut bytes are written, and that
        // status is carried inside the exception.
        if (status.hasError) {
            val errorMessage = StarIO10ErrorMessage.DeviceHasError.errorMessage
            val exception = StarIO10UnprintableException(errorMessage, StarIO10ErrorCode.DeviceHasError, status)
            LogHelper.getLogger(this).log { LogHelper.describe(exception) }
            throw exception
        }

        // Partial cut followed by full cut.
        val cutCommands = PrintModeCommands.CutCommands

        val partialCutCommand = cutCommands.partialCut().toList()
        val fullCutCommand = cutCommands.fullCut().toList()

        // The partial cut and the full cut go into one buffer, so they reach the port in a single
        // write.
        val cutCommand = ArrayList<Byte>()
        cutCommand.addAll(partialCutCommand)
        cutCommand.addAll(fullCutCommand)

        port.writeBytes(cutCommand, timeout - stopWatch.getElapsedMillis().toInt())

        // A one-byte response of 0x26 or 0x27 is expected after the cut.
        val fetchResponse = port.readBytesWithTimeout(1, timeout - stopWatch.getElapsedMillis().toInt())

        // Only the first byte of the reply is checked, and any value other than 0x26 or 0x27
        // counts as a bad response.
        if (!(fetchResponse[0] == 0x26.toByte() || fetchResponse[0] == 0x27.toByte())) {
            val badResponseMessage = StarIO10ErrorMessage.BadResponseFromDevice.errorMessage
            val badResponseException = StarIO10BadResponseException(badResponseMessage)
            LogHelper.getLogger(this).log { LogHelper.describe(badResponseException) }
            throw badResponseException
        }

        // This partial cut is sent only after a good reply, and no reply to it is read here.
        port.writeBytes(partialCutCommand, timeout - stopWatch.getElapsedMillis().toInt())
    }

    override fun finish(timeout: Int) {
        val stopWatch = StopWatch()

        stopWatch.startIfStopped()

        val fetchResponse: List<Byte>

        try {
            port.writeBytes(PrintModeCommands.CutCommands.fullCut().toList(), timeout - stopWatch.getElapsedMillis().toInt())
            // A one-byte response of 0x26 or 0x27 is expected after the cut.
            fetchResponse = port.readBytesWithTimeout(1, timeout - stopWatch.getElapsedMillis().toInt())
        } catch (e: Exception) {
            var error: Exception = e

            // If the time used has passed the timeout, the failure is reported as PrintingTimeout;
            // for example, with a timeout of 3000 and 3010 ms gone, the timeout error is thrown.
            // Otherwise the original exception is rethrown.
            if (timeout < stopWatch.getElapsedMillis()) {
                val printingTimeoutMessage = StarIO10ErrorMessage.PrintTimedOut.errorMessage
                error = StarIO10UnprintableException(printingTimeoutMessage, StarIO10ErrorCode.PrintingTimeout)
            }
            LogHelper.getLogger(this).log { LogHelper.describe(error) }
            throw error
        }

        if (!(fetchResponse[0] == 0x26.toByte() || fetchResponse[0] == 0x27.toByte())) {
            val badResponseMessage = StarIO10ErrorMessage.BadResponseFromDevice.errorMessage
            val badResponseException = StarIO10BadResponseException(badResponseMessage)
            LogHelper.getLogger(this).log { LogHelper.describe(badResponseException) }
            throw badResponseException
        }

        // The status is read only after the cut reply has been accepted.
        val status = port.getStatus(timeout - stopWatch.getElapsedMillis().toInt())

        if (status.hasError) {
            val errorMessage = StarIO10ErrorMessage.DeviceHasError.errorMessage
            val exception = StarIO10UnprintableException(errorMessage, StarIO10ErrorCode.DeviceHasError, status)
            LogHelper.getLogger(this).log { LogHelper.describe(exception) }
            throw exception
        }
    }

    /**
     * The constructor parameters are exposed again as the overriding properties.
     */
    override val port = port
    override val isSpoolPrintSupported = spoolPrintSupported
    override val isStarConfigSupported = starConfigSupported
}
