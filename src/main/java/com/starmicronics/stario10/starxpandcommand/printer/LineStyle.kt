package com.starmicronics.stario10.starxpandcommand.printer

/**
 * Style of a ruled line or rectangle border.
 */
enum class LineStyle {
    /**
     * Shared by ruled lines and rectangle borders, both in and outside page mode.
     */
    Single,
    Double
}
