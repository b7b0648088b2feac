package com.starmicronics.stario10.internal.commandparser

/**
 * The four-byte ESC/POS status read over the status port; stray bytes before the block are skipped.
 */
internal class EscPosStatusParser : AbstractStatusParser() {
    /**
     * isComplete is fixed at false for every instance of this parser.
     */
    override val isComplete: Boolean = false
}
