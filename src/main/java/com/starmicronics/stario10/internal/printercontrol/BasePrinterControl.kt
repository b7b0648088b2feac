/*
 * Runs a print job as three steps that share one timeout budget: a subclass-defined prepare step,
 * a raw write of the command bytes to the printer port, and a subclass-defined finish step.
 * sendCommands owns the stopwatch and gives each step only the milliseconds that are left. The
 * spooling and configuration operations of SpoolControl default here to a support check followed
 * by an unknown-state exception, so a subclass that reports support must override them. Every
 * failure is logged before it is thrown.
 */
package com.starmicronics.stario10.internal.printercontrol

import com.starmicronics.stario10.StarConfigurationSetResult
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarIO10UnprintableException
import com.starmicronics.stario10.StarIO10UnsupportedModelException
import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.StarSpoolJobStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.ConfigArea
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.spooler.SpoolJobAdditionalInfo
import com.starmicronics.stario10.internal.util.StopWatch

/**
 * The three constructor values are open so a subclass can redeclare them with defaults; the two
 * flags decide whether the spool and configuration guards below pass.
 */
internal abstract class BasePrinterControl(
    open val port: PrinterPort,
    open val isSpoolPrintSupported: Boolean,
    open val isStarConfigSupported: Boolean,
) : SpoolControl {
    /**
     * Called by sendCommands before the data write, with the remaining budget; anything it throws
     * stops the job before any data is sent.
     */
    abstract fun prepare(timeout: Int)
    /**
     * Called only after the write succeeded; if the write throws, finish is skipped.
     */
    abstract fun finish(timeout: Int)

    override fun sendCommands(data: List<Byte>, timeout: Int) {
        val stopWatch = StopWatch().apply {
            startIfStopped()
        }

        // Each step gets the budget minus the time already spent: with a 10000 ms timeout and a
        // prepare that takes 3000 ms, the write is given 7000 ms.
        prepare(timeout - stopWatch.elapsedMillis.toInt())
        try {
            port.writeBytes(data, timeout - stopWatch.elapsedMillis.toInt())
        } catch (e: StarIO10Exception) {
            // A failed write is reported as PrintingTimeout only when the whole budget is used up;
            // any other StarIO10Exception is rethrown unchanged.
            if (stopWatch.elapsedMillis.toInt() > timeout) {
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
        finish(timeout - stopWatch.elapsedMillis.toInt())
    }

    override fun spoolJob(
        data: List<Byte>,
        starSpoolJobSettings: StarSpoolJobSettings,
        additionalInfo: SpoolJobAdditionalInfo,
        timeout: Int,
    ): Int {
        // Throws the unsupported-model exception when spooling is disabled; control reaches the
        // unknown-state throw below only when the flag is true.
        checkSpoolPrintSupported()
        StarIO10UnknownException(StarIO10ErrorMessage.unexpectedState()).let {
            LogHelper.logger(this).error { LogHelper.describe(it) }
            throw it
        }
    }

    override fun getSpoolJobStatus(jobId: Int, timeout: Int): StarSpoolJobStatus {
        checkSpoolPrintSupported()
        StarIO10UnknownException(StarIO10ErrorMessage.unexpectedState()).let {
            LogHelper.logger(this).error { LogHelper.describe(it) }
            throw it
        }
    }

    override fun getSpoolJobStatuses(size: Int, timeout: Int): List<StarSpoolJobStatus> {
        checkSpoolPrintSupported()
        StarIO10UnknownException(StarIO10ErrorMessage.unexpectedState()).let {
            LogHelper.logger(this).error { LogHelper.describe(it) }
            throw it
        }
    }

    override fun sendStarConfig(
        starConfig: String,
        timeout: Int,
    ): StarConfigurationSetResult {
        checkStarConfigSupported()
        StarIO10UnknownException(StarIO10ErrorMessage.unexpectedState()).let {
            LogHelper.logger(this).error { LogHelper.describe(it) }
            throw it
        }
    }

    override fun getPassword(
        area: ConfigArea,
        password: String?,
        timeout: Int,
    ): String {
        checkStarConfigSupported()
        StarIO10UnknownException(StarIO10ErrorMessage.unexpectedState()).let {
            LogHelper.logger(this).error { LogHelper.describe(it) }
            throw it
        }
    }

    /**
     * Guard shared by the configuration calls; it throws StarIO10UnsupportedModelException when
     * the flag is false and otherwise returns without effect.
     */
    fun checkStarConfigSupported() {
        if (!isStarConfigSupported) {
            StarIO10UnsupportedModelException(StarIO10ErrorMessage.NotSupportedModel.errorMessage).let {
                LogHelper.logger(this).error { LogHelper.describe(it) }
                throw it
            }
        }
    }

    fun checkSpoolPrintSupported() {
        if (!isSpoolPrintSupported) {
            StarIO10UnsupportedModelException(StarIO10ErrorMessage.NotSupportedModel.errorMessage).let {
                LogHelper.logger(this).error { LogHelper.describe(it) }
                throw it
            }
        }
    }
}
