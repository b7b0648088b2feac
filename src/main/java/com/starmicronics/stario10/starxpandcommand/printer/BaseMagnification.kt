package com.starmicronics.stario10.starxpandcommand.printer

/**
 * Base of the text magnification.
 */
enum class BaseMagnification {
    Standard,
    X1_5
}
