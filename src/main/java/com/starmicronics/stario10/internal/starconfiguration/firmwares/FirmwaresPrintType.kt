/*
 * Names the two print types, serialized as "none" or "ascii" rather than the capitalized constant
 * names.
 */
package com.starmicronics.stario10.internal.starconfiguration.firmwares

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class FirmwaresPrintType {
    @SerialName("none")
    None,

    @SerialName("ascii")
    Ascii,
}
