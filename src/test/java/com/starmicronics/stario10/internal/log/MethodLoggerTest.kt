package com.starmicronics.stario10.internal.log

import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarIO10Logger
import com.starmicronics.stario10.StarPrinter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Log lines reach the StarLogger file (native stand-in) only while StarIO10Logger is logging. */
@RunWith(RobolectricTestRunner::class)
class MethodLoggerTest {
    @Test
    fun lineIsWrittenOnlyWhileLogging() {
        val context = RuntimeEnvironment.getApplication()
        // The logger is a process-wide singleton bound to the first app's data directory: start afresh.
        StarIO10Logger::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val logger = StarIO10Logger.getInstance(context)
        val file = File(context.filesDir, "logs/StarIO10.log")

        // Logged before start, so it must not reach the file, though it would pass the class
        // filter below.
        LogHelper.getLogger(this).error { "before start" }
        logger.start()
        LogHelper.formatter.tagged(this).log { "while logging" }
        val printer = StarPrinter(StarConnectionSettings(InterfaceType.Lan, "00:11:62:00:00:09"), context)
        // Any failure of the print is ignored; only its method log line is wanted.
        runBlocking { runCatching { printer.printRawDataAsync(listOf<Byte>(0x41)).await() } }
        logger.stop()
        var built = false
        // After stop the message lambda must not even run, which built records.
        LogHelper.logger(this).debug { built = true; "after stop" }

        val log = file.readText()
        assertTrue(log, log.contains("StarIO10 Version") && log.contains("printRawDataAsync"))
        // Keeps only this class's lines, so the lines from before start and after stop must be
        // absent and exactly one must remain.
        val lines = file.readLines().filter { "MethodLoggerTest#" in it }
        assertEquals(1, lines.size)
        // The line names the calling class and method, not LogHelper.
        assertTrue(lines[0], lines[0].endsWith("MethodLoggerTest#lineIsWrittenOnlyWhileLogging while logging"))
        assertFalse(built)
    }
}
