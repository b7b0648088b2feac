package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.LogHelper

// Builds the log message for an invalid operation raised while printing raw data.
internal class StarPrinterPrintRawDataInvalidOperationLog(private val exception: StarIO10InvalidOperationException)
    : () -> String {
    /**
     * Lazy builder for the invalid-operation exception thrown while sending raw data.
     */
    override fun invoke() = LogHelper.formatter.formatException(exception)
}
