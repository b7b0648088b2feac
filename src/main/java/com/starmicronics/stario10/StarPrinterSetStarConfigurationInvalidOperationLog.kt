package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.LogHelper

// Builds the log message for an invalid operation raised while setting the configuration.
internal class StarPrinterSetStarConfigurationInvalidOperationLog(private val exception: StarIO10InvalidOperationException)
    : () -> String {
    /**
     * Formats the caught exception only when the logger invokes this builder.
     */
    override fun invoke() = LogHelper.formatter.formatException(exception)
}
