package com.starmicronics.stario10.starxpandcommand.printer

/**
 * Alignment of text inside its fixed width.
 */
enum class TextAlignment {
    /**
     * Applies only when TextParameter has a width.
     */
    Left,
    Center,
    Right
}
