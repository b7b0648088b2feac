package com.starmicronics.stario10.internal.command.configuration

import com.starmicronics.stario10.internal.command.ConfigAreaCommands

/**
 * This is only a wrapper; the byte layout lives in ConfigAreaCommands.Encoder.buildConfigString.
 */
internal object ConfigurationCommands {
    /**
     * The configuration write request, ESC GS ')' '#' with a 4-byte length, '0' and the UTF-8 text.
     */
    fun createCommand(starConfig: String): List<Byte> = ConfigAreaCommands.Encoder.buildConfigString(starConfig)
}
