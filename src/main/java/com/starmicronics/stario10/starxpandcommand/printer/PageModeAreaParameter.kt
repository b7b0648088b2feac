package com.starmicronics.stario10.starxpandcommand.printer

/**
 * The page-mode area; lengths in mm.
 */
class PageModeAreaParameter(val x: Double, val y: Double, val width: Double, val height: Double)
