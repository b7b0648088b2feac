package com.starmicronics.stario10.starxpandcommand.printer

/**
 * A ruled line in a page-mode area, from (xStart, yStart) to (xEnd, yEnd); lengths in mm.
 */
class PageModeRuledLineParameter(
    val xStart: Double,
    val yStart: Double,
    val xEnd: Double,
    val yEnd: Double,
    val thickness: Double,
    val lineStyle: LineStyle
)
