package com.starmicronics.stario10.starxpandcommand.printer

/**
 * A QR code: content, model, error correction level and cell size in dots.
 */
class QRCodeParameter(val content: String, val model: QRCodeModel, val level: QRCodeLevel, val cellSize: Int)
