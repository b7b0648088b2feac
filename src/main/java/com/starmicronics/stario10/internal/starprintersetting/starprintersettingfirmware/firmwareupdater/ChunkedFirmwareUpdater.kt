package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.firmwareupdater

import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.printercontrol.SpoolControl
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.util.ObjectDumper
import com.starmicronics.stario10.internal.util.StopWatch

/**
 * Segments the binary firmware into chunks no larger than 128 kB and sends them sequentially.
 * Here, "chunk" refers to a segment of the firmware data.
 */
internal class ChunkedFirmwareUpdater(override val port: PrinterPort, override val printerControl: SpoolControl): BaseFirmwareUpdater(port, printerControl) {
    override fun write(data: ByteArray) {
        // 128 kB is 131072 bytes, so a 300000-byte image goes out as three writes: 131072, 131072
        // and 36856 bytes.
        val maxSize = 1024 * 128
        val chunks = ObjectDumper.chunkBytes(data, maxSize)
        // One stopwatch covers the whole transfer, not each chunk.
        val timeoutStopWatch = StopWatch()
        timeoutStopWatch.startIfStopped()

        chunks.forEach {
            // Each chunk gets its own 15-second write timeout.
            port.writeBytes(it.toList(), 15000)

            // prevent long term blocking.
            val writeTimeoutMilliseconds = 300000
            // The check runs only after a chunk has finished, so a chunk started just before 300
            // seconds still completes before the failure is raised.
            if (writeTimeoutMilliseconds < timeoutStopWatch.elapsedMillis) {
                val exception = StarIO10CommunicationException(StarIO10ErrorMessage.WriteFailed.errorMessage)
                LogHelper.getLogger(this).log { LogHelper.describe(exception) }
                throw exception
            }
        }

        // wait for a while after sending.
        val sleepMilliSeconds = 10000L
        // This runs only after every chunk has been written; a timeout exception skips it.
        Thread.sleep(sleepMilliSeconds)
    }
}
