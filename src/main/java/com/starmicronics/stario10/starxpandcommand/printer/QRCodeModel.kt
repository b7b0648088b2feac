package com.starmicronics.stario10.starxpandcommand.printer

/**
 * QR code model.
 */
enum class QRCodeModel {
    /**
     * Model2 is the current QR form and Model1 the older one.
     */
    Model1,
    Model2
}
