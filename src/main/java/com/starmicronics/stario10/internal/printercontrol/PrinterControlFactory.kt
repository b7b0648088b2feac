/*
 * Picks a printer-control object for a port based on the port's emulation, and passes it the
 * model's spool-print and StarConfig support flags. StarLine, StarGraphic, StarPRNT and StarDot
 * all get PrinterControl. EscPos gets StandardPrinterControl, and EscPosMobile gets
 * EscPosMobilePrinterControl. Any other emulation is logged and thrown as an unknown error.
 */
package com.starmicronics.stario10.internal.printercontrol

import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.printerspec.supportsSpoolPrint
import com.starmicronics.stario10.internal.printerspec.supportsStarConfig

/**
 * The private constructor means objects are made only through the companion's create.
 */
internal class PrinterControlFactory private constructor() {
    companion object Creator {
        /**
         * The result is typed as SpoolControl, so callers see only that interface whichever class
         * is chosen.
         */
        fun create(port: PrinterPort, model: StarPrinterModel): SpoolControl {
            return when (port.emulation) {
                StarPrinterEmulation.StarLine, StarPrinterEmulation.StarGraphic, StarPrinterEmulation.StarPRNT, StarPrinterEmulation.StarDot -> {
                    PrinterControl(port, model.supportsSpoolPrint(), model.supportsStarConfig())
                }
                StarPrinterEmulation.EscPos -> {
                    StandardPrinterControl(port, model.supportsSpoolPrint(), model.supportsStarConfig())
                }
                StarPrinterEmulation.EscPosMobile -> {
                    EscPosMobilePrinterControl(port, model.supportsSpoolPrint(), model.supportsStarConfig())
                }
                else -> {
                    val unexpectedStateMessage = StarIO10ErrorMessage.unknownErrorMessage()
                    val exception = StarIO10UnknownException(unexpectedStateMessage)
                    LogHelper.getLogger(this).log { LogHelper.describe(exception) }
                    throw exception
                }
            }
        }
    }
}
