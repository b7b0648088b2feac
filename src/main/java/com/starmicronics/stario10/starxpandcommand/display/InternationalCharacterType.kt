package com.starmicronics.stario10.starxpandcommand.display

/**
 * International character set of the display.
 */
enum class InternationalCharacterType {
    /**
     * The printer's InternationalCharacterType starts with these same fourteen and then adds more.
     */
    Usa,
    France,
    Germany,
    UK,
    Denmark,
    Sweden,
    Italy,
    Spain,
    Japan,
    Norway,
    Denmark2,
    Spain2,
    LatinAmerica,
    Korea
}
