package com.starmicronics.stario10.starxpandcommand.printer

/**
 * Character encoding used for printed text.
 */
enum class CharacterEncodingType {
    /**
     * These are the same constants as display CharacterEncodingType, but the two are separate
     * types.
     */
    Japanese,
    SimplifiedChinese,
    TraditionalChinese,
    Korean,
    CodePage
}
