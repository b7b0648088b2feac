package com.starmicronics.stario10.internal.log

import com.starmicronics.stario10.StarIO10Logger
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
        val logger = StarIO10Logger.getInstance(context)
        val file = File(context.filesDir, "logs/StarIO10.log")

        LogHelper.getLogger(this).error { "before start" }
        logger.start()
        LogHelper.formatter.tagged(this).log { "while logging" }
        logger.stop()
        var built = false
        LogHelper.logger(this).debug { built = true; "after stop" }

        val lines = file.readLines().filter { "MethodLoggerTest#" in it }
        assertEquals(1, lines.size)
        // The line names the calling class and method, not LogHelper.
        assertTrue(lines[0], lines[0].endsWith("MethodLoggerTest#lineIsWrittenOnlyWhileLogging while logging"))
        assertFalse(built)
    }
}
