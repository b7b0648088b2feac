/*
 * Forwards a string to StarIO10Logger so it is added to the log header.
 */
package com.starmicronics.stario10.internal

import com.starmicronics.stario10.StarIO10Logger

internal class InternalInterface {
    companion object {
        fun addStringToLogHeader(string: String) {
            StarIO10Logger.addStringToHeader(string)
        }
    }
}
