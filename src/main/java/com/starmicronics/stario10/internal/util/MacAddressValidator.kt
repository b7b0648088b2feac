package com.starmicronics.stario10.internal.util

internal object MacAddressValidator {
    /**
     * Each separator is optional on its own, so forms that are partly separated or mix ":" and "-"
     * also pass.
     */
    private val macAddressPattern = Regex("([0-9A-Fa-f]{2}[:-]?){5}[0-9A-Fa-f]{2}")

    /**
     * True for a MAC address of six hex pairs, with or without ":" or "-" between them.
     */
    fun isValid(address: String): Boolean = macAddressPattern.matches(address)

    object IpAddressValidator {
        /**
         * True for a dotted IPv4 address (or subnet mask) of four numbers from 0 to 255.
         */
        fun isValid(address: String): Boolean {
            val parts = address.split(".")
            return parts.size == 4 && parts.all { part ->
                part.length in 1..3 && part.all { it.isDigit() } && part.toInt() <= 255
            }
        }
    }
}
