package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.internal.printerinformation.ModelDetectionInformation
import com.starmicronics.stario10.internal.rawport.RawPort

/**
 * State of an open connection that is used to detect the printer model.
 */
interface PrinterSession {
    /**
     * The unknown model until model detection information has been obtained.
     */
    val printerInformation: ModelDetectionInformation
    val rawPort: RawPort
    val emulation: StarPrinterEmulation

    /**
     * Detects the printer model and emulation over this session's open port within the timeout.
     */
    fun detectModel(timeout: Int)
}
