/*
 * Names the self-test options that can follow a firmware write, each mapped to a lowercase
 * SerialName string.
 */
package com.starmicronics.stario10.internal.starconfiguration.firmwares

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding a string that matches none of these seven SerialName values throws a
 * SerializationException instead of falling back to a default.
 */
@Serializable
internal enum class FirmwaresSelftestAfterWriting {
    @SerialName("none")
    None,

    @SerialName("all")
    All,

    @SerialName("msw")
    Msw,

    @SerialName("bluetooth")
    Bluetooth,

    @SerialName("network")
    Network,

    @SerialName("printer")
    Printer,

    @SerialName("version")
    Version,
}
