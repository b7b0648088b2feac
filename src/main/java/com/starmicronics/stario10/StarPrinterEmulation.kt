package com.starmicronics.stario10

/**
 * Command language a printer speaks.
 */
enum class StarPrinterEmulation {
    Unknown,
    StarPRNT,
    StarLine,
    StarGraphic,
    StarDot,
    EscPos,
    EscPosMobile
}
