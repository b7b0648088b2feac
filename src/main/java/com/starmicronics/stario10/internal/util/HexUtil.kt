package com.starmicronics.stario10.internal.util

/**
 * An empty array gives an empty string.
 */
internal object HexUtil {
    /**
     * Each byte becomes two uppercase hex digits with no separator, for example 0x1B 0x40 gives
     * "1B40".
     */
    fun toHex(bytes: ByteArray): String = bytes.joinToString("") { String.format("%02X", it) }
}
