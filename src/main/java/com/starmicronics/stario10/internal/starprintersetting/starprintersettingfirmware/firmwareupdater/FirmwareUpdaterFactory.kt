/*
 * Chooses how firmware is sent to a printer model, based on its spec flags. A model flagged as
 * chunked gets ChunkedFirmwareUpdater, and every other model gets DirectFirmwareUpdater.
 */
package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.firmwareupdater

import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.printercontrol.SpoolControl
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.printerspec.getSpecFlags

internal class FirmwareUpdaterFactory private constructor() {
    companion object {
        fun create(
            port: PrinterPort,
            model: StarPrinterModel,
            printerControl: SpoolControl
        ): FirmwareWriter {
            // getSpecFlags returning null gives null, which is not equal to true, so a model with
            // no spec flags falls to the direct writer.
            return when (getSpecFlags(model)?.isChunked == true) {
                true -> ChunkedFirmwareUpdater(port, printerControl)
                false -> DirectFirmwareUpdater(port, printerControl)
            }
        }
    }
}
