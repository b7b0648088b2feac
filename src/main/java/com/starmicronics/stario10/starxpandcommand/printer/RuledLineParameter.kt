package com.starmicronics.stario10.starxpandcommand.printer

/**
 * A horizontal ruled line; position, width and thickness in mm.
 */
class RuledLineParameter(val x: Double, val width: Double, val thickness: Double, val lineStyle: LineStyle)
