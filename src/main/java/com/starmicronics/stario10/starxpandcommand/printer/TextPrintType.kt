package com.starmicronics.stario10.starxpandcommand.printer

/**
 * Whether a line whose text is empty is still printed.
 */
enum class TextPrintType {
    /**
     * GoneWhenEmpty drops a line whose text is empty, while Always still prints it.
     */
    GoneWhenEmpty,
    Always
}
