package com.starmicronics.stario10.starxpandcommand.printer

/**
 * A rectangle in a page-mode area; lengths in mm.
 */
class PageModeRectangleParameter(
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double,
    val thickness: Double,
    val lineStyle: LineStyle,
    val roundCorner: Boolean,
    val cornerRadius: Double
)
