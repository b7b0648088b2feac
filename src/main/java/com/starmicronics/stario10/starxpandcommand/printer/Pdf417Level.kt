package com.starmicronics.stario10.starxpandcommand.printer

/**
 * PDF417 error correction level.
 */
enum class Pdf417Level {
    /**
     * Level n adds 2^(n+1) correction codewords, so Ecc0 adds 2 and Ecc8 adds 512.
     */
    Ecc0,
    Ecc1,
    Ecc2,
    Ecc3,
    Ecc4,
    Ecc5,
    Ecc6,
    Ecc7,
    Ecc8
}
