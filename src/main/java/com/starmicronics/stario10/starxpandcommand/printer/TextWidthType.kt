package com.starmicronics.stario10.starxpandcommand.printer

/**
 * Unit of the fixed text width: half-width or full-width characters.
 */
enum class TextWidthType {
    /**
     * A Full character takes two Half columns, so a width of 10 Full holds as much as 20 Half.
     */
    Half,
    Full
}
