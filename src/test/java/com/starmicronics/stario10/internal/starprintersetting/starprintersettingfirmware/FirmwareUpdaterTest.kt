/*
 * Checks that FirmwareUpdaterFactory.create picks the chunked writer for mC_Label3 and the direct
 * writer for mC_Print3. The port and spool control passed in are built by unused.
 */
package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware

import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.printercontrol.SpoolControl
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.firmwareupdater.ChunkedFirmwareUpdater
import com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.firmwareupdater.DirectFirmwareUpdater
import com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.firmwareupdater.FirmwareUpdaterFactory
import org.junit.Assert.assertTrue
import org.junit.Test
import java.lang.reflect.Proxy

/** The firmware writer chosen for a model. */
class FirmwareUpdaterTest {
    /**
     * Builds a dynamic proxy of interface T whose handler returns null for every call. Proxy
     * accepts only interface types.
     */
    private inline fun <reified T> unused(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, _, _ -> null } as T

    @Test
    fun chunkedModelsGetTheChunkedWriterAndOthersTheDirectOne() {
        val label = FirmwareUpdaterFactory.create(unused<PrinterPort>(), StarPrinterModel.mC_Label3, unused<SpoolControl>())
        val print = FirmwareUpdaterFactory.create(unused<PrinterPort>(), StarPrinterModel.mC_Print3, unused<SpoolControl>())
        // The message is the object's toString, shown if the type check fails.
        assertTrue("$label", label is ChunkedFirmwareUpdater)
        assertTrue("$print", print is DirectFirmwareUpdater)
    }
}
