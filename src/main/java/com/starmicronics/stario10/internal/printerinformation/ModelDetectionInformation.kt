package com.starmicronics.stario10.internal.printerinformation

import com.starmicronics.stario10.StarPrinterModel

/**
 * isEstimated and isFallback both start false; they flag a model that was not taken from an exact
 * match.
 */
internal data class ModelDetectionInformation(var model: StarPrinterModel,
                                              var isEstimated: Boolean = false,
                                              var isFallback: Boolean = false)
