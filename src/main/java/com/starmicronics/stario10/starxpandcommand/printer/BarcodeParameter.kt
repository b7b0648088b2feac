package com.starmicronics.stario10.starxpandcommand.printer

/**
 * A barcode: content, symbology, narrow bar width in dots, bar ratio, height in mm and whether the human-readable text is printed.
 */
class BarcodeParameter(
    val content: String,
    val symbology: BarcodeSymbology,
    val barDots: Int,
    val barRatioLevel: BarcodeBarRatioLevel,
    val height: Double,
    val printHri: Boolean
)
