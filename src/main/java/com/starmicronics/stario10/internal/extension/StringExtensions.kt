/*
 * Deletes every occurrence of the character built from a byte.
 */
package com.starmicronics.stario10.internal.extension

internal fun String.removeChar(char: Byte): String {
    return this.replace(char.toChar().toString(), "")
}
