package com.starmicronics.stario10.starxpandcommand.printer

/**
 * Where text longer than its fixed width is cut and marked.
 */
enum class TextEllipsizeType {
    /**
     * Has an effect only on text longer than its fixed width.
     */
    None,
    Start,
    Middle,
    End
}
