package com.starmicronics.stario10.internal.extension

/**
 * The byte read as unsigned, for example 0xFF gives 255.
 */
internal fun Byte.toUnsignedInt(): Int = toInt() and 0xFF

/**
 * Same as toUnsignedInt.
 */
internal fun Byte.toIntValue(): Int = toUnsignedInt()
