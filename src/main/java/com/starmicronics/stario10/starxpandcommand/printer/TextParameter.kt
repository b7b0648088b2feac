package com.starmicronics.stario10.starxpandcommand.printer

/**
 * Options of printed text: a fixed width in characters, laid out as widthParameter says. Without a width the text is printed as is.
 */
class TextParameter(val width: Int? = null, val widthParameter: TextWidthParameter? = null)
