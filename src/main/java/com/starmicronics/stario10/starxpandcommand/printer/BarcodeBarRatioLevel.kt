package com.starmicronics.stario10.starxpandcommand.printer

/**
 * Ratio of wide to narrow bars, relative to the standard level.
 */
enum class BarcodeBarRatioLevel {
    /**
     * Level0 is the standard ratio, and the other two are one step above or below it.
     */
    LevelPlus1,
    Level0,
    LevelMinus1
}
