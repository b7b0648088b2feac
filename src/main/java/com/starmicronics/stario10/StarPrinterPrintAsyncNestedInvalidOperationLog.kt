package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.LogHelper

// Builds the log message for an invalid operation raised while printing.
internal class StarPrinterPrintAsyncNestedInvalidOperationLog(private val exception: StarIO10InvalidOperationException)
    : () -> String {
    /**
     * Kept apart from the non-nested invalid-operation log so each call site gets its own log
     * class around the same formatter.
     */
    override fun invoke() = LogHelper.formatter.formatException(exception)
}
