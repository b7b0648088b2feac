package com.starmicronics.stario10.starxpandcommand.printer

/**
 * Horizontal position of the printed content.
 */
enum class Alignment {
    /**
     * Places content as a whole, while TextAlignment places text inside a fixed width.
     */
    Left,
    Center,
    Right
}
