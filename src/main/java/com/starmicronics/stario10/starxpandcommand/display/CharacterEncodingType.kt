package com.starmicronics.stario10.starxpandcommand.display

/**
 * Character encoding used for displayed text.
 */
enum class CharacterEncodingType {
    /**
     * These are the same constants as printer CharacterEncodingType, but the two are separate
     * types.
     */
    Japanese,
    SimplifiedChinese,
    TraditionalChinese,
    Korean,
    CodePage
}
