package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.LogHelper

// Builds the log message for the start of printing string data.
internal class StarPrinterPrintAsyncStringLog(private val message: String)
    : () -> String {
    /**
     * Runs only when the logger asks for the message, so formatting the string argument costs
     * nothing when logging is off.
     */
    override fun invoke() = LogHelper.formatter.formatArguments(message)
}
