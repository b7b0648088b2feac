/*
 * Drives a printer through a PrinterPort. prepare checks the printer and resets it, then disables
 * gap detection. finish restores settings, re-enables gap detection and waits for printing to end.
 * The spool and StarConfig methods all follow one request/reply loop: start a StopWatch, write a
 * parser's commands, append available bytes (up to 1024 per read) to one buffer, and hand the
 * whole buffer to the parser. On Ongoing the loop checks the timeout and sleeps 10 ms. Success
 * becomes a return value or a specific StarIO10 exception read from parser fields, Failure becomes
 * a bad-response exception, and a timeout becomes a communication exception, each logged before
 * being thrown.
 */
package com.starmicronics.stario10.internal.printercontrol

import com.starmicronics.stario10.StarConfigurationSetResult
import com.starmicronics.stario10.StarIO10ArgumentException
import com.starmicronics.stario10.StarIO10AuthenticationException
import com.starmicronics.stario10.StarIO10BadResponseException
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10InvalidOperationException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarIO10UnprintableException
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.StarSpoolJobStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.ConfigArea
import com.starmicronics.stario10.internal.command.MiscCommands
import com.starmicronics.stario10.internal.command.PrintModeCommands
import com.starmicronics.stario10.internal.command.PrinterIdCommands
import com.starmicronics.stario10.internal.command.SettingsCommands
import com.starmicronics.stario10.internal.commandparser.AreaPasswordParser
import com.starmicronics.stario10.internal.commandparser.CommandResponseParser
import com.starmicronics.stario10.internal.commandparser.ConfigParser
import com.starmicronics.stario10.internal.commandparser.ParseStatus
import com.starmicronics.stario10.internal.commandparser.SpoolJobParser
import com.starmicronics.stario10.internal.commandparser.SpoolJobsParser
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.spooler.SpoolJobAdditionalInfo
import com.starmicronics.stario10.internal.util.StopWatch

/// @cond HIDDEN
internal class PrinterControl(
    override val port: PrinterPort,
    override val isSpoolPrintSupported: Boolean = false,
    override val isStarConfigSupported: Boolean = false) : BasePrinterControl(port, isSpoolPrintSupported, isStarConfigSupported) {

    /**
     * Runs the stages below within one timeout budget in milliseconds and returns normally only
     * after the printer reports itself ready and gap detection has been switched off again.
     */
    override fun prepare(timeout: Int) {
        // Each later port call receives timeout minus elapsed time, so all stages share one
        // budget; with timeout 5000 and 1200 ms already spent, the next call gets 3800.
        val stopWatch = StopWatch().apply { startIfStopped() }

        // Declared outside the try so the catch block can inspect the last status read when
        // choosing which error to throw.
        var status: StarPrinterStatus

        // Stage 1: Check device status
        status = port.getStatus(timeout - stopWatch.getElapsedMillis().toInt())
        // This check runs before anything is written, so a printer already reporting an error
        // receives no initialization bytes.
        if (status.hasError) {
            val error = StarIO10UnprintableException(StarIO10ErrorMessage.DeviceHasError.errorMessage, StarIO10ErrorCode.DeviceHasError, status)
            LogHelper.logger(this).log { LogHelper.format(error) }
            throw error
        }

        // The ID request, gap enable, reset and status-back request are appended in this order and
        // leave in one write, so the printer receives them as a single sequence.
        val data = mutableListOf<Byte>()

        // Stage 2: Initialize printer by separated operations
        // Stage 2-1: Request printer ID, enable gap detection and reset settings
        data.addAll(PrinterIdCommands.RequestCommands.requestCommand.toList())
        data.addAll(PrintModeCommands.GapCommands.enableCommands.toList())
        data.addAll(SettingsCommands.ResetCommands.resetCommands.toList())

        // Stage 2-2: Request status back and send all commands in one write
        data.addAll(MiscCommands.StatusBackCommands.requestStatusBack().toList())
        port.writeBytes(data, timeout - stopWatch.getElapsedMillis().toInt())

        // Stage 3: Request status back until the printer is ready
        data.clear()
        // From here the buffer holds only the status-back request, which is resent on each pass
        // until the printer is ready.
        data.addAll(MiscCommands.StatusBackCommands.requestStatusBack().toList())
        try {
            while (true) {
                // An error status here is thrown inside the try, so it reaches the catch below;
                // while budget remains it is rethrown unchanged.
                status = port.getStatus(timeout - stopWatch.getElapsedMillis().toInt())
                if (status.hasError) {
                    throw StarIO10UnprintableException(StarIO10ErrorMessage.DeviceHasError.errorMessage, StarIO10ErrorCode.DeviceHasError, status)
                }

                // The loop ends only when printCode is 0 and paperPresent is exactly false; a
                // paperPresent of true or null keeps it polling.
                if (status.detailInternal.printCode() == 0) {
                    if (status.detailInternal.paperPresent == false) {
                        break
                    }
                }

                // Retry on failure
                port.writeBytes(data, timeout - stopWatch.getElapsedMillis().toInt())
                // The empty-message exception only serves to reach the catch; since the budget is
                // already spent at that point, the catch always replaces it with a descriptive
                // error.
                if (timeout < stopWatch.getElapsedMillis()) {
                    throw StarIO10Exception("")
                }

                // A 100 ms pause between polls, so a 3000 ms budget allows at most about 30
                // passes.
                Thread.sleep(100)
            }
        } catch (err: StarIO10Exception) {
            // On exception, throw this info
            val error: StarIO10Exception = if (timeout < stopWatch.getElapsedMillis()) {
                if (status.detailInternal.paperPresent == true) {
                    StarIO10UnprintableException(StarIO10ErrorMessage.PrinterIsHoldingPaper.errorMessage, StarIO10ErrorCode.PrinterHoldingPaper, status)
                } else {
                    StarIO10UnprintableException(StarIO10ErrorMessage.InitializeFailed.errorMessage, status = status)
                }
            } else {
                err
            }

            // Logged here, so the first-stage error and errors in this loop are each logged once
            // before leaving the method.
            LogHelper.logger(this).log { LogHelper.format(error) }
            throw error
        }
        // Stage 4: Disable gap detection
        port.writeBytes(PrintModeCommands.GapCommands.disableCommands.toList(), timeout - stopWatch.getElapsedMillis().toInt())
    }

    /**
     * Restores settings and re-enables gap detection in one write, then polls until printCode
     * reads 1; paper state is not examined here.
     */
    override fun finish(timeout: Int) {
        val stopWatch = StopWatch().apply { startIfStopped() }

        // Enable gap detections by default
        val data = mutableListOf<Byte>()
        // The restore bytes precede the gap-enable bytes in the same write.
        data.addAll(SettingsCommands.ResetCommands.restoreCommands.toList())
        data.addAll(PrintModeCommands.GapCommands.enableCommands.toList())

        try {
            // The write sits inside the try, so a failing write goes through the same timeout
            // mapping as the polling loop.
            port.writeBytes(data, timeout - stopWatch.getElapsedMillis().toInt())
            while (true) {
                val status = port.getStatus(timeout - stopWatch.getElapsedMillis().toInt())
                if (status.hasError) {
                    throw StarIO10UnprintableException(StarIO10ErrorMessage.DeviceHasError.errorMessage, StarIO10ErrorCode.DeviceHasError, status)
                }

                // prepare waits for printCode 0, whereas this loop waits for 1.
                if (status.detailInternal.printCode() == 1) {
                    break
                }

                // As in prepare, this empty exception only reaches the catch, where the spent
                // budget turns it into PrintingTimeout.
                if (timeout < stopWatch.getElapsedMillis()) {
                    throw StarIO10Exception("")
                }

                // Longer wait on spooler supported models
                if (isSpoolPrintSupported) {
                    // Models with spool printing poll every 200 ms; others poll every 100 ms.
                    Thread.sleep(200)
                } else {
                    Thread.sleep(100)
                }
            }
        } catch (err: Exception) {
            // On exception, throw this info
            val error = if (timeout < stopWatch.getElapsedMillis()) {
                StarIO10UnprintableException(StarIO10ErrorMessage.PrintTimedOut.errorMessage, StarIO10ErrorCode.PrintingTimeout)
            } else {
                err
            }

            LogHelper.logger(this).log { LogHelper.format(error) }
            throw error
        }
    }

    /**
     * Sends an auto-status command, then reads and throws away incoming bytes until the port stays
     * quiet for longer than drainWindowMillis.
     */
    fun discardResponses(timeout: Int) {
        val stopWatch = StopWatch().apply { startIfStopped() }
        val data = MiscCommands.StatusBackCommands.buildAutoStatusCommand(false, false)
        // The write receives the whole timeout, since it happens before any time has been
        // measured.
        port.writeBytes(data.toList(), timeout)

        // A second stopwatch measures silence and is restarted whenever a read returns bytes,
        // while stopWatch measures the whole call.
        val timeoutTimer = StopWatch().apply { startIfStopped() }
        while (true) {
            val unnecessaryData = port.readAvailableBytes(1024)
            if (unnecessaryData.isNotEmpty()) {
                timeoutTimer.restart()
            }

            // If bytes arrive at 0, 30 and 60 ms, the silence timer restarts each time, and the
            // loop exits once an empty stretch exceeds 50 ms, at about 110 ms.
            if (drainWindowMillis < timeoutTimer.getElapsedMillis()) {
                break
            }

            // A device that keeps sending bytes past the overall timeout leads to a BadResponse
            // exception carrying the InitializeFailed message.
            if (timeout < stopWatch.getElapsedMillis()) {
                throw StarIO10BadResponseException(StarIO10ErrorMessage.InitializeFailed.errorMessage).also {
                    LogHelper.logger(this).log { LogHelper.format(it) }
                }
            }
        }
    }

    /**
     * Writes the auto-status command with both flags true and returns without reading any reply;
     * errors from the write propagate unchanged.
     */
    fun sendReset(timeout: Int) {
        val data = MiscCommands.StatusBackCommands.buildAutoStatusCommand(true, true)
        port.writeBytes(data.toList(), timeout)
    }

    /**
     * Returns the job statuses listed by the printer, with the request built by SpoolJobsParser
     * from size.
     */
    override fun getSpoolJobStatuses(size: Int, timeout: Int): List<StarSpoolJobStatus> {
        checkSpoolPrintSupported()

        // Accepts 0 through 2000 inclusive; -1 or 2001 is rejected before anything is written.
        if (!(0 <= size && size <= 2000)) {
            val error = StarIO10ArgumentException(StarIO10ErrorMessage.SpecifiedArgumentValueIsOutOfSpecification.errorMessage).also {
                LogHelper.logger(this).log { LogHelper.format(it) }
            }
            throw error
        }

        val stopWatch = StopWatch().apply { startIfStopped() }

        // Get spool job statuses
        val parser = SpoolJobsParser(size)
        // Of the whole budget, only the time spent on the argument check has passed before this
        // write.
        port.writeBytes(parser.commands, timeout - stopWatch.getElapsedMillis().toInt())

        val data = mutableListOf<Byte>()

        while (true) {
            // The buffer is never cleared, so each parse sees every byte received since the
            // request, not only the newest read.
            data.addAll(port.readAvailableBytes(1024))

            val parseResult = parser.parse(data, data.size)

            when (parseResult.outcome) {
                ParseStatus.Success -> {
                    // A complete reply that lists no jobs is reported as SpoolerIsDisabled rather
                    // than as an empty list.
                    if (!parser.isJobsListed) {
                        val error = StarIO10InvalidOperationException(
                            StarIO10ErrorMessage.SpoolerIsDisabled.errorMessage,
                            StarIO10ErrorCode.SpoolerIsDisabled
                        ).also {
                            LogHelper.logger(this).log { LogHelper.format(it) }
                        }
                        throw error
                    }

                    return parser.jobStatuses
                }

                ParseStatus.Failure -> {
                    val error = StarIO10BadResponseException(
                        StarIO10ErrorMessage.BadResponseFromDevice.errorMessage
                    ).also {
                        LogHelper.logger(this).log { LogHelper.format(it) }
                    }
                    throw error
                }

                // Ongoing does nothing here and falls through to the timeout check and the next
                // read.
                ParseStatus.Ongoing -> {
                }
            }

            // The timeout is checked after parsing, so a reply that completes in the final read is
            // still returned.
            if (timeout < stopWatch.getElapsedMillis()) {
                val error = StarIO10CommunicationException(
                    StarIO10ErrorMessage.RequestTimedOut.errorMessage
                ).also {
                    LogHelper.logger(this).log { LogHelper.format(it) }
                }
                throw error
            }

            // A 10 ms pause between reads, shorter than the polls in prepare and finish.
            Thread.sleep(10)
        }
    }

    /**
     * Sends data as a spool job and returns the page count reported by the printer.
     */
    override fun spoolJob(data: List<Byte>,
                          starSpoolJobSettings: StarSpoolJobSettings,
                          additionalInfo: SpoolJobAdditionalInfo,
                          timeout: Int): Int {
        checkSpoolPrintSupported()

        val stopWatch = StopWatch().apply { startIfStopped() }

        // Spool a data
        val parser = CommandResponseParser(data, starSpoolJobSettings, additionalInfo)
        // CommandResponseParser wraps data, the settings and additionalInfo into the bytes written
        // here.
        port.writeBytes(parser.commands, timeout - stopWatch.getElapsedMillis().toInt())

        val inData = mutableListOf<Byte>()

        while (true) {
            inData.addAll(port.readAvailableBytes(1024))

            val parseResult = parser.parse(inData, inData.size)

            when (parseResult.outcome) {
                ParseStatus.Success -> {
                    // When isRetryEnabled is false, the job is not returned; the parser's status
                    // picks the exception.
                    if (!parser.isRetryEnabled) {
                        // Any status other than 1, 2 or 3 keeps this generic exception with the
                        // UnknownError message.
                        var error: StarIO10Exception = StarIO10Exception(StarIO10ErrorMessage.UnknownError.errorMessage)

                        // Status 1 gives an argument exception, status 2 gives
                        // SpoolerBufferIsNotEnough, and status 3 gives SpoolerIsDisabled; for
                        // example, status 2 throws StarIO10UnprintableException with that code.
                        if (parser.status == 1) {
                            error = StarIO10ArgumentException(StarIO10ErrorMessage.BadResponseFromDevice.errorMessage)
                        }

                        if (parser.status == 2) {
                            error = StarIO10UnprintableException(StarIO10ErrorMessage.SpoolerBufferIsNotEnough.errorMessage,
                                StarIO10ErrorCode.SpoolerBufferIsNotEnough)
                        }

                        if (parser.status == 3) {
                            error = StarIO10UnprintableException(StarIO10ErrorMessage.SpoolerIsDisabled.errorMessage,
                                StarIO10ErrorCode.SpoolerIsDisabled)
                        }

                        LogHelper.logger(this).log { LogHelper.format(error) }
                        throw error
                    }

                    // Reached only when isRetryEnabled is true.
                    return parser.pageCount
                }

                ParseStatus.Failure -> {
                    val error = StarIO10BadResponseException(
                        StarIO10ErrorMessage.BadResponseFromDevice.errorMessage
                    ).also {
                        LogHelper.logger(this).log { LogHelper.format(it) }
                    }
                    throw error
                }

                ParseStatus.Ongoing -> {
                }
            }

            if (timeout < stopWatch.getElapsedMillis()) {
                val error = StarIO10CommunicationException(
                    StarIO10ErrorMessage.RequestTimedOut.errorMessage
                ).also {
                    LogHelper.logger(this).log { LogHelper.format(it) }
                }
                throw error
            }

            Thread.sleep(10)
        }
    }

    /**
     * Fetches the status of one spooled job by its id.
     */
    override fun getSpoolJobStatus(jobId: Int, timeout: Int): StarSpoolJobStatus {
        checkSpoolPrintSupported()

        // jobId must lie in 0 through 65535, the range of an unsigned 16-bit value; 65536 is
        // rejected before any write.
        if (!(0 <= jobId && jobId <= 65535)) {
            val error = StarIO10ArgumentException(StarIO10ErrorMessage.SpecifiedArgumentValueIsOutOfSpecification.errorMessage).also {
                LogHelper.logger(this).log { LogHelper.format(it) }
            }
            throw error
        }

        val stopWatch = StopWatch().apply { startIfStopped() }

        // Get spool job status
        val parser = SpoolJobParser(jobId)
        port.writeBytes(parser.commands, timeout - stopWatch.getElapsedMillis().toInt())

        val data = mutableListOf<Byte>()

        while (true) {
            data.addAll(port.readAvailableBytes(1024))

            val parseResult = parser.parse(data, data.size)

            when (parseResult.outcome) {
                ParseStatus.Success -> {
                    // responded is checked first, so a missing response reports SpoolerIsDisabled
                    // even if isJobReceived would also be false.
                    if (!parser.responded) {
                        val error = StarIO10InvalidOperationException(StarIO10ErrorMessage.SpoolerIsDisabled.errorMessage,
                            StarIO10ErrorCode.SpoolerIsDisabled).also {
                            LogHelper.logger(this).log { LogHelper.format(it) }
                        }
                        throw error
                    }
                    // A printer that responded without this job gives JobIdNotExist.
                    if (!parser.isJobReceived) {
                        val error = StarIO10ArgumentException(StarIO10ErrorMessage.JobIdNotExist.errorMessage,
                            StarIO10ErrorCode.SpoolerJobIdNotExists).also {
                            LogHelper.logger(this).log { LogHelper.format(it) }
                        }
                        throw error
                    }

                    return parser.getJobStatus()
                }

                ParseStatus.Failure -> {
                    val error = StarIO10BadResponseException(
                        StarIO10ErrorMessage.BadResponseFromDevice.errorMessage).also {
                        LogHelper.logger(this).log { LogHelper.format(it) }
                    }
                    throw error
                }

                ParseStatus.Ongoing -> {
                }
            }

            if (timeout < stopWatch.getElapsedMillis()) {
                val error = StarIO10CommunicationException(
                    StarIO10ErrorMessage.RequestTimedOut.errorMessage
                ).also {
                    LogHelper.logger(this).log { LogHelper.format(it) }
                }
                throw error
            }

            Thread.sleep(10)
        }
    }

    /**
     * Sends a StarConfig string and reports whether the printer applied or accepted it.
     */
    override fun sendStarConfig(starConfig: String, timeout: Int): StarConfigurationSetResult {
        checkStarConfigSupported()

        val stopWatch = StopWatch().apply { startIfStopped() }

        // Send star configuration
        val parser = ConfigParser(starConfig)
        port.writeBytes(parser.commands, timeout - stopWatch.getElapsedMillis().toInt())

        val inData = mutableListOf<Byte>()

        while (true) {
            inData.addAll(port.readAvailableBytes(1024))

            val parseResult = parser.parse(inData, inData.size)

            when (parseResult.outcome) {
                ParseStatus.Success -> {
                    // isEnabled decides how statusCode is read. When enabled, 0 means Applied, 1
                    // means Accepted, and anything else is an unknown error.
                    if (parser.isEnabled) {
                        when (parser.statusCode) {
                            0 -> {
                                return StarConfigurationSetResult.Applied
                            }
                            1 -> {
                                return StarConfigurationSetResult.Accepted
                            }
                            else -> {
                                val error = StarIO10UnknownException(
                                    StarIO10ErrorMessage.UnknownError.errorMessage).also {
                                    LogHelper.logger(this).log { LogHelper.format(it) }
                                }
                                throw error
                            }
                        }
                    } else {
                        val error: StarIO10Exception

                        // When disabled, codes 5 to 8 give argument exceptions, 10 and 11 give
                        // authentication exceptions, and any other code, such as 9, gives an
                        // unknown error; for example, 10 throws InvalidPassword.
                        when (parser.statusCode) {
                            5 -> {
                                error = StarIO10ArgumentException(
                                    StarIO10ErrorMessage.StarConfigFormatError.errorMessage,
                                    StarIO10ErrorCode.StarConfigurationFormatError)
                            }
                            6 -> {
                                error = StarIO10ArgumentException(
                                    StarIO10ErrorMessage.JsonFormatError.errorMessage,
                                    StarIO10ErrorCode.JsonFormatError)
                            }
                            7 -> {
                                error = StarIO10ArgumentException(
                                    StarIO10ErrorMessage.StarConfigParameterError.errorMessage,
                                    StarIO10ErrorCode.StarConfigurationParameterError)
                            }
                            8 -> {
                                error = StarIO10ArgumentException(
                                    StarIO10ErrorMessage.StarConfigSpecifiedFileError.errorMessage,
                                    StarIO10ErrorCode.StarConfigurationSpecifiedFileError)
                            }
                            10 -> {
                                error = StarIO10AuthenticationException(
                                    StarIO10ErrorMessage.InvalidPassword.errorMessage,
                                    StarIO10ErrorCode.InvalidPassword)
                            }
                            11 -> {
                                error = StarIO10AuthenticationException(
                                    StarIO10ErrorMessage.NeedToChangePassword.errorMessage,
                                    StarIO10ErrorCode.NeedToChangePassword)
                            }
                            else -> {
                                error = StarIO10UnknownException(StarIO10ErrorMessage.UnknownError.errorMessage)
                            }
                        }

                        LogHelper.logger(this).log { LogHelper.format(error) }
                        throw error
                    }
                }

                ParseStatus.Failure -> {
                    val error = StarIO10BadResponseException(
                        StarIO10ErrorMessage.BadResponseFromDevice.errorMessage).also {
                        LogHelper.logger(this).log { LogHelper.format(it) }
                    }
                    throw error
                }

                ParseStatus.Ongoing -> {
                }
            }

            if (timeout < stopWatch.getElapsedMillis()) {
                val error = StarIO10CommunicationException(
                    StarIO10ErrorMessage.RequestTimedOut.errorMessage).also {
                    LogHelper.logger(this).log { LogHelper.format(it) }
                }
                throw error
            }

            Thread.sleep(10)
        }
    }

    /**
     * Requests an area password through AreaPasswordParser and returns what the parser extracted.
     */
    override fun getPassword(area: ConfigArea, password: String?, timeout: Int): String {
        checkStarConfigSupported()

        // A null password skips the length check and goes to the parser as is.
        if (password != null) {
            // Up to 31 characters are accepted, so a 32-character password is rejected; length
            // counts UTF-16 code units.
            if (31 < password.length) {
                val error = StarIO10ArgumentException(StarIO10ErrorMessage.SpecifiedArgumentValueIsOutOfSpecification.errorMessage).also {
                    LogHelper.logger(this).log { LogHelper.format(it) }
                }
                throw error
            }
        }

        val stopWatch = StopWatch().apply { startIfStopped() }

        // Get area password
        val parser = AreaPasswordParser(area, password)
        port.writeBytes(parser.commands, timeout - stopWatch.getElapsedMillis().toInt())

        val data = mutableListOf<Byte>()

        while (true) {
            data.addAll(port.readAvailableBytes(1024))

            val parseResult = parser.parse(data, data.size)

            when (parseResult.outcome) {
                // Success returns without checking any other parser field; Failure and timeout
                // behave as in the other request methods.
                ParseStatus.Success -> {
                    // Whatever the parser holds is returned.
                    return parser.password
                }

                ParseStatus.Failure -> {
                    val error = StarIO10BadResponseException(
                        StarIO10ErrorMessage.BadResponseFromDevice.errorMessage).also {
                        LogHelper.logger(this).log { LogHelper.format(it) }
                    }
                    throw error
                }

                ParseStatus.Ongoing -> {
                }
            }

            if (timeout < stopWatch.getElapsedMillis()) {
                val error = StarIO10CommunicationException(
                    StarIO10ErrorMessage.RequestTimedOut.errorMessage).also {
                    LogHelper.logger(this).log { LogHelper.format(it) }
                }
                throw error
            }

            Thread.sleep(10)
        }
    }

    /**
     * Holds the drain window read by discardResponses; with 50 ms, a device sending bytes at least
     * every 50 ms keeps that method reading until its overall timeout.
     */
    companion object {
        // Parameter determines how long we should wait after the last received response before finishing the reads
        private const val drainWindowMillis = 50
    }
}
/// @endcond
