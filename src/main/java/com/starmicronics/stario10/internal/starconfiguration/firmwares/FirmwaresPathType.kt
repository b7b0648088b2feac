/*
 * Names the four ways a firmware source location can be given, each serialized under its
 * SerialName string.
 */
package com.starmicronics.stario10.internal.starconfiguration.firmwares

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class FirmwaresPathType {
    @SerialName("url")
    Url,

    @SerialName("path")
    Path,

    @SerialName("cloud")
    Cloud,

    /**
     * The wire form is the snake_case "internal_file", so renaming this constant leaves the
     * serialized value unchanged.
     */
    @SerialName("internal_file")
    InternalFile,
}
