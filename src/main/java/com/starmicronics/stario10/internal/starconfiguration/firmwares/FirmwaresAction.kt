/*
 * Names the two firmware actions, each read and written by kotlinx.serialization as its lowercase
 * SerialName string.
 */
package com.starmicronics.stario10.internal.starconfiguration.firmwares

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class FirmwaresAction {
    @SerialName("upgrade")
    Upgrade,

    @SerialName("force")
    Force,
}
