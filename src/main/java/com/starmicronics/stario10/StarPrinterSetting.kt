/*
 * Exposes the optional firmware settings of a printer, built from the port, information, spool
 * control, context, coroutine scope and mutex passed to the internal constructor.
 */
package com.starmicronics.stario10

import android.content.Context
import com.starmicronics.stario10.internal.printercontrol.SpoolControl
import com.starmicronics.stario10.internal.printerport.PrinterPort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

class StarPrinterSetting{

    val firmware: StarPrinterSettingFirmware?

    internal constructor(port: PrinterPort,
                         information: StarPrinterInformation,
                         printerControl: SpoolControl,
                         context: Context,
                         scope: CoroutineScope,
                         mutex: Mutex
                         ){
        // Any exception thrown while building the firmware settings is swallowed and leaves
        // firmware null, so that failure never escapes this constructor.
        firmware = try {
            StarPrinterSettingFirmware(port, information, printerControl, context, scope, mutex)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * True only when the firmware settings were built without an exception.
     */
    internal fun existsAvailableFunction() = this.firmware != null
}
