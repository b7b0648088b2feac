package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.firmwareupdater

import com.starmicronics.stario10.internal.printercontrol.SpoolControl
import com.starmicronics.stario10.internal.printerport.PrinterPort

/**
 * Sends the binary firmware in a single write, then waits for the printer as the chunked writer
 * does.
 */
internal class DirectFirmwareUpdater(override val port: PrinterPort, override val printerControl: SpoolControl): BaseFirmwareUpdater(port, printerControl) {
    override fun write(data: ByteArray) {
        // The whole image gets the 300-second cap the chunked writer allows for all its chunks.
        port.writeBytes(data.toList(), 300000)
        // Blocks the calling thread for a further 10 seconds after the whole image has been
        // written, so write returns only after that pause.
        Thread.sleep(10000L)
    }
}
