/*
 * Builds a log line from the printer information's string form when invoked.
 */
package com.starmicronics.stario10

internal class InternalOpenInformationLog(
    private val information: StarPrinterInformation
) : () -> String {
    override fun invoke(): String = "information - $information"
}
