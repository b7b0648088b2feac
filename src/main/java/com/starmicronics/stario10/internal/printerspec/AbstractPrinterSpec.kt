/*
 * Holds the model and emulation state that printer sessions share, and only runs detection on an
 * open port. Callers open rawPort and then call detectModel, which hands the work to the
 * subclass's doConnect. The subclasses here set printerInformation and emulation in doConnect;
 * until then both stay Unknown.
 */
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.printerinformation.ModelDetectionInformation
import com.starmicronics.stario10.internal.rawport.RawPort

internal abstract class AbstractPrinterSpec(port: RawPort) : PrinterSession {

    override var emulation: StarPrinterEmulation = StarPrinterEmulation.Unknown

    override val rawPort: RawPort = port

    override fun detectModel(timeout: Int) {
        // A closed port is treated as a caller error. The exception is logged and thrown, and
        // doConnect is never reached.
        if (this.rawPort.isOpen()) {
            doConnect(timeout)
        }
        else {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage)
            LogHelper.getLogger(this).error { LogHelper.formatThrowable(exception) }

            throw exception
        }
    }

    override var printerInformation: ModelDetectionInformation =
        ModelDetectionInformation(StarPrinterModel.Unknown)

    /**
     * Same value as printerInformation, under the name the port-based subclasses use.
     */
    var printerInfo: ModelDetectionInformation
        get() = printerInformation
        set(value) {
            printerInformation = value
        }

    abstract fun doConnect(timeout: Int)
}
