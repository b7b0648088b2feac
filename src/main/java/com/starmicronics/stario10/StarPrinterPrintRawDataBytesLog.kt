package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.LogHelper

// Builds the log message for the start of printing raw data.
internal class StarPrinterPrintRawDataBytesLog(private val bytes: List<Byte>)
    : () -> String {
    /**
     * Formats the whole byte list only when invoked, which keeps large payloads out of the work
     * done when logging is off.
     */
    override fun invoke() = LogHelper.formatter.formatArguments(bytes)
}
