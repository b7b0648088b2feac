package com.starmicronics.stario10.starxpandcommand.printer

/**
 * Width given to characters whose width is ambiguous.
 */
enum class AmbiguousCharacterWidthType {
    /**
     * Half counts ambiguous characters as half-width and Full as full-width.
     */
    Half,
    Full
}
