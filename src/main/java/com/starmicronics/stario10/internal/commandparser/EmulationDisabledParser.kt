/*
 * A StatusParser for the given emulation whose isComplete is always false, since enabled is never
 * set here.
 */
package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.StarPrinterEmulation

internal class EmulationDisabledParser(emulation: StarPrinterEmulation) : StatusParser(emulation) {
    private var enabled: Boolean = false

    override val isComplete: Boolean
        get() = enabled
}
