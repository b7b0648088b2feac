/*
 * Wraps each print job in mode and density command sequences. prepare rejects a printer whose
 * status reports an error, then sends initialize and density commands. It polls the quick status
 * every 100 ms until the current state is 0, and finally sends the print-mode commands and waits
 * for the port to complete. finish sends its own density and initialize sequence and polls until
 * the state is 1. Each step keeps its own stopwatch and turns an overrun of its timeout into an
 * unprintable exception.
 */
package com.starmicronics.stario10.internal.printercontrol

import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10UnprintableException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.MiscCommands
import com.starmicronics.stario10.internal.command.PrintModeCommands.ModeCommands
import com.starmicronics.stario10.internal.command.SettingsCommands.DensityCommands
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.util.StopWatch

/**
 * Spooling and configuration are off by default, so the inherited guards reject those calls unless
 * the caller passes true.
 */
internal class StandardPrinterControl(
    override val port: PrinterPort,
    override val isSpoolPrintSupported: Boolean = false,
    override val isStarConfigSupported: Boolean = false,
) : BasePrinterControl(port, isSpoolPrintSupported, isStarConfigSupported) {
    /**
     * The timeout belongs to this call alone; its stopwatch starts here, not in sendCommands.
     */
    override fun prepare(timeout: Int) {
        val stopWatch = StopWatch().apply {
            startIfStopped()
        }

        var status = port.getStatus(timeout - stopWatch.elapsedMillis.toInt())
        // The full status is read before anything is written, so a printer that is already in
        // error receives no bytes.
        if (status.hasError) {
            StarIO10UnprintableException(
                StarIO10ErrorMessage.DeviceHasError.errorMessage,
                StarIO10ErrorCode.DeviceHasError,
                status,
            ).let {
                LogHelper.logger(this).error { LogHelper.describe(it) }
                throw it
            }
        }

        val bytes = arrayListOf<Byte>()
        bytes.addAll(ModeCommands.initCommands().toList())
        bytes.addAll(DensityCommands.densityHigh().toList())
        bytes.addAll(DensityCommands.densityLow().toList())

        // This write is outside the try below, so a failure here propagates without the
        // InitializeFailed conversion.
        port.writeBytes(bytes, timeout - stopWatch.elapsedMillis.toInt())

        try {
            // Poll until the printer reports state 0.
            while (true) {
                status = port.getQuickStatus(timeout - stopWatch.elapsedMillis.toInt())
                if (status.hasError) {
                    throw StarIO10UnprintableException(
                        StarIO10ErrorMessage.DeviceHasError.errorMessage,
                        StarIO10ErrorCode.DeviceHasError,
                        status,
                    )
                }

                if (status.detailInternal.currentState() == 0) {
                    break
                }

                // The empty exception only serves to leave the loop. The catch below sees that the
                // budget has expired and replaces it with InitializeFailed. Because of the 100 ms
                // sleep, the loop can overrun the timeout by about one poll plus 100 ms.
                if (timeout < stopWatch.elapsedMillis) {
                    throw StarIO10Exception("")
                }
                Thread.sleep(100)
            }
        } catch (e: StarIO10Exception) {
            // An error status thrown inside the loop is rethrown as it is while time remains, but
            // becomes InitializeFailed once the budget is spent.
            if (timeout < stopWatch.elapsedMillis) {
                StarIO10UnprintableException(
                    StarIO10ErrorMessage.InitializeFailed.errorMessage,
                ).let { LogHelper.logger(this).error { LogHelper.describe(it) }; throw it }
            }
            LogHelper.logger(this).error { LogHelper.describe(e) }
            throw e
        }

        port.writeBytes(
            ModeCommands.printCommands().toList(),
            timeout - stopWatch.elapsedMillis.toInt(),
        )
        // Print mode is sent only after state 0 has been seen, and prepare returns only once the
        // port reports completion.
        port.waitForCompletion(timeout - stopWatch.elapsedMillis.toInt())
    }

    override fun finish(timeout: Int) {
        val stopWatch = StopWatch().apply {
            startIfStopped()
        }

        val bytes = arrayListOf<Byte>()
        bytes.addAll(DensityCommands.densityMedium().toList())
        bytes.addAll(ModeCommands.initCommands().toList())
        bytes.addAll(DensityCommands.densityLow().toList())

        try {
            // Unlike in prepare, this write is inside the try, so its failures also become
            // PrintTimedOut when the budget has run out.
            port.writeBytes(bytes, timeout - stopWatch.elapsedMillis.toInt())

            // Poll until the printer reports state 1.
            while (true) {
                val status = port.getQuickStatus(timeout - stopWatch.elapsedMillis.toInt())
                if (status.hasError) {
                    throw StarIO10UnprintableException(
                        StarIO10ErrorMessage.DeviceHasError.errorMessage,
                        StarIO10ErrorCode.DeviceHasError,
                        status,
                    )
                }

                if (status.detailInternal.currentState() == 1) {
                    break
                }

                if (timeout < stopWatch.elapsedMillis) {
                    throw StarIO10Exception("")
                }
                Thread.sleep(100)
            }
        } catch (e: Exception) {
            if (timeout < stopWatch.elapsedMillis) {
                StarIO10UnprintableException(
                    StarIO10ErrorMessage.PrintTimedOut.errorMessage,
                    StarIO10ErrorCode.PrintingTimeout,
                ).let {
                    LogHelper.logger(this).error { LogHelper.describe(it) }
                    throw it
                }
            }
            LogHelper.logger(this).error { LogHelper.describe(e) }
            throw e
        }
    }

    /**
     * Writes the auto-status commands in one call using the whole timeout; it reads no status and
     * does no polling.
     */
    fun resetPrinter(timeout: Int) {
        port.writeBytes(
            MiscCommands.AutoStatusCommands.commands().toList(),
            timeout,
        )
    }

}
