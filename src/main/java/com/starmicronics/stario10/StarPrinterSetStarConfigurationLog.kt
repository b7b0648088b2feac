/*
 * Supplies a log message built by the shared formatter with no arguments.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.LogHelper

internal object StarPrinterSetStarConfigurationLog : () -> String {
    override fun invoke() = LogHelper.formatter.format()
}
