package com.starmicronics.stario10.starxpandcommand.display

/**
 * Cursor position on the display: column x and line y.
 */
class PositionParameter(val x: Int, val y: Int)
