/*
 * Enumerates the printer fonts a caller can choose between.
 */
package com.starmicronics.stario10.starxpandcommand.printer

/**
 * Printer font.
 */
enum class FontType {
    A,
    B
}
