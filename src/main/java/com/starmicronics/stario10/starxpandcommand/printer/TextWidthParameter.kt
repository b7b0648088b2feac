package com.starmicronics.stario10.starxpandcommand.printer

/**
 * How text is laid out inside its fixed width.
 */
class TextWidthParameter(
    val widthType: TextWidthType = TextWidthType.Half,
    val alignment: TextAlignment = TextAlignment.Left,
    val ellipsizeType: TextEllipsizeType = TextEllipsizeType.None,
    val printType: TextPrintType = TextPrintType.Always
)
