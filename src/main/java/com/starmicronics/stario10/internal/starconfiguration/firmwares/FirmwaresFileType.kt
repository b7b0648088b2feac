/*
 * Names the two file types a firmwares entry can carry, serialized as "firmware" or "font" instead
 * of the constant names.
 */
package com.starmicronics.stario10.internal.starconfiguration.firmwares

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class FirmwaresFileType {
    @SerialName("firmware")
    Firmware,

    @SerialName("font")
    Font,
}
