package com.starmicronics.stario10.starxpandcommand.printer

/**
 * A PDF417 symbol: content, columns, lines, module size in dots, aspect ratio and error correction level.
 */
class Pdf417Parameter(
    val content: String,
    val column: Int,
    val line: Int,
    val module: Int,
    val aspect: Int,
    val level: Pdf417Level
)
