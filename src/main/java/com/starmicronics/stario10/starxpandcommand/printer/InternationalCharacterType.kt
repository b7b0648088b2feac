/*
 * Lists the printer's international character sets, one entry each, mostly named by country or
 * region.
 */
package com.starmicronics.stario10.starxpandcommand.printer

/**
 * International character set of the printer.
 */
enum class InternationalCharacterType {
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
    Korea,
    Ireland,
    Slovenia,
    Croatia,
    China,
    Vietnam,
    Arabic,
    India,
    Legal
}
