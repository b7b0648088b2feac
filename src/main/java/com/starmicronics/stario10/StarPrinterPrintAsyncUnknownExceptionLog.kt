package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.LogHelper

// Builds the log message for an unknown exception raised while printing.
internal class StarPrinterPrintAsyncUnknownExceptionLog(private val exception: StarIO10UnknownException)
    : () -> String {
    /**
     * Invoked lazily by the logger, so the exception is formatted only when the message is
     * actually emitted.
     */
    override fun invoke() = LogHelper.formatter.formatException(exception)
}
