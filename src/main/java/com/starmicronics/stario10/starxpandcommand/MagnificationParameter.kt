package com.starmicronics.stario10.starxpandcommand

/**
 * Text magnification: how many times wider and taller characters are printed.
 */
class MagnificationParameter(val width: Int, val height: Int)
