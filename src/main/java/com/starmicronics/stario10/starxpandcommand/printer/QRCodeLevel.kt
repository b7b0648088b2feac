package com.starmicronics.stario10.starxpandcommand.printer

/**
 * QR code error correction level.
 */
enum class QRCodeLevel {
    /**
     * These recover roughly 7, 15, 25 and 30 percent of damaged data, in that order.
     */
    L,
    M,
    Q,
    H
}
