package com.starmicronics.stario10.internal.printerinformation

import com.starmicronics.stario10.StarPrinterModel

/**
 * isEstimated and isFallback both start false; they flag a model that was not taken from an exact
 * match. isBluetooth marks a result detected from a Bluetooth device name.
 */
data class ModelDetectionInformation(var detectedModel: StarPrinterModel,
                                     var isEstimated: Boolean = false,
                                     var isFallback: Boolean = false,
                                     var isBluetooth: Boolean = false) {
    val model: StarPrinterModel
        get() = detectedModel
}
