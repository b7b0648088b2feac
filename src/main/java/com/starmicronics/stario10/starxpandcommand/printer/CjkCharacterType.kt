package com.starmicronics.stario10.starxpandcommand.printer

/**
 * CJK character set, listed in priority order by the caller.
 */
enum class CjkCharacterType {
    /**
     * Unlike CharacterEncodingType there is no CodePage, only the four CJK sets.
     */
    Japanese,
    SimplifiedChinese,
    TraditionalChinese,
    Korean
}
