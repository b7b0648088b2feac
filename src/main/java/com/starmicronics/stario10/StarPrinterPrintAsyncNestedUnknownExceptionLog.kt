package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.LogHelper

// Builds the log message for an unknown exception raised while printing.
internal class StarPrinterPrintAsyncNestedUnknownExceptionLog(private val exception: StarIO10UnknownException)
    : () -> String {
    /**
     * Lazy message builder; the exception is held until the logger invokes this and formats it.
     */
    override fun invoke() = LogHelper.formatter.formatException(exception)
}
