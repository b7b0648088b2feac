/*
 * A StatusParser for the given emulation whose isComplete is always true, from a fixed enabled
 * value.
 */
package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.StarPrinterEmulation

internal class EmulationEnabledParser(emulation: StarPrinterEmulation) : StatusParser(emulation) {
    private val enabled: Boolean = true

    override val isComplete: Boolean
        get() = enabled
}
