package com.starmicronics.stario10.internal.command.configuration

import com.starmicronics.stario10.internal.command.SettingsCommands2

internal object ConfigurationCommands {
    /**
     * The configuration write request, ESC GS ')' '#' with a 4-byte length, '0' and the UTF-8 text.
     */
    fun createCommand(starConfig: String): List<Byte> = SettingsCommands2.Encoder.buildConfigString(starConfig)
}
