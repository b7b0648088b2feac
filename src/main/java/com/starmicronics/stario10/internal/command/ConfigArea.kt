package com.starmicronics.stario10.internal.command

/**
 * Configuration area read by an area request: the function code is byte 3 of the request and of
 * its reply. User shares the function of the configuration write ('#'), Factory reads the defaults.
 */
internal enum class ConfigArea(val functionCode: Byte) {
    Factory(0x24),
    User(0x23);

    /**
     * code is only an alias of functionCode, and both return the same byte.
     */
    val code: Byte
        get() = functionCode
}
