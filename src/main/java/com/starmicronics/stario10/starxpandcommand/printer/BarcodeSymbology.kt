/*
 * Lists the barcode standards a BarcodeParameter picks through its symbology field.
 */
package com.starmicronics.stario10.starxpandcommand.printer

/**
 * Barcode standard to print.
 */
enum class BarcodeSymbology {
    UpcE,
    UpcA,
    Jan8,
    Ean8,
    Jan13,
    Ean13,
    Code39,
    Itf,
    Code128,
    Code93,
    NW7
}
