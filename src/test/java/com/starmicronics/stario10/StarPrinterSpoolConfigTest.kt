/*
 * Checks spool jobs and the configuration calls over LAN, with the printer answering as an
 * mC-Label3 that reports status on 9100. onLabelPrinter wraps each test: StandIn.asModel switches
 * the model, then the printer is opened and the test body runs. The printer is closed before
 * asModel restores the defaults, so a failing body still leaves it closed and back on the default
 * model.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.starxpandcommand.DocumentBuilder
import com.starmicronics.stario10.starxpandcommand.PrinterBuilder
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Spool jobs and printer configuration on the stand-in printer answering as an mC-Label3, the model whose profile allows both. */
@RunWith(RobolectricTestRunner::class)
class StarPrinterSpoolConfigTest {
    private val printer = StarPrinter(
        StarConnectionSettings(InterfaceType.Lan, System.getenv("PRINTER_ADDRESS")), RuntimeEnvironment.getApplication()
    )

    private fun onLabelPrinter(block: suspend () -> Unit) =
        StandIn.asModel("MCL32CI (STR-001)", "mC-Label3Ver1.0", "opt statusOn9100 true") {
            printer.openAsync().await()
            try {
                block()
            } finally {
                printer.closeAsync().await()
            }
        }

    @Test
    fun spoolJobIsPrintedAndListed() = onLabelPrinter {
        val command = StarXpandCommandBuilder().addDocument(DocumentBuilder().addPrinter(PrinterBuilder().actionPrintText("Spooled\n"))).getCommands()
        var jobId = 0
        // The job id returned by the print is kept to look the job up below.
        val text = StandIn.printed { jobId = printer.printAsync(command, StarSpoolJobSettings(true, 60, "label")).await() }

        // The print has already finished, so the job must be in PrintSucceeded and recorded as
        // received over LAN.
        val status = printer.getSpoolJobStatusAsync(jobId).await()
        assertEquals(SpoolJobState.PrintSucceeded, status.jobState)
        assertEquals(SpoolJobReceivedInterface.Lan, status.jobReceivedInterface)
        assertTrue(status.hostOS, status.hostOS.startsWith("Android"))
        // The listing must include the same id.
        assertTrue(jobId in printer.getSpoolJobStatusListAsync(10).await().map { it.jobId })
        assertTrue(text.contains("Spooled\n"))

        // An id 100 past the real one does not exist, which gives an argument exception with
        // SpoolerJobIdNotExists.
        val e = runCatching { printer.getSpoolJobStatusAsync(jobId + 100).await() }.exceptionOrNull()
        assertEquals(StarIO10ErrorCode.SpoolerJobIdNotExists, (e as StarIO10ArgumentException).errorCode)
    }

    @Test
    fun configurationIsReadSetAndRejected() = onLabelPrinter {
        // Read first, to show below that setting a configuration leaves the default unchanged.
        val start = printer.getDefaultStarConfigurationAsync().await()
        val config = "{\"density\":3,\"speed\":\"high\"}"
        assertEquals(StarConfigurationSetResult.Applied, printer.setStarConfigurationAsync(config).await())
        // The current configuration must read back as exactly the string that was set.
        assertEquals(config, printer.getStarConfigurationAsync().await())
        assertEquals(start, printer.getDefaultStarConfigurationAsync().await())

        // Text that is not a configuration is rejected with StarConfigurationFormatError.
        val e = runCatching { printer.setStarConfigurationAsync("not a configuration").await() }.exceptionOrNull()
        assertEquals(StarIO10ErrorCode.StarConfigurationFormatError, (e as StarIO10ArgumentException).errorCode)
    }
}
