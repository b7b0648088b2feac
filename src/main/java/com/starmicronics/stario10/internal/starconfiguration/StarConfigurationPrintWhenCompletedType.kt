package com.starmicronics.stario10.internal.starconfiguration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
internal enum class StarConfigurationPrintWhenCompletedType {
    // An empty string in JSON is also read as None
    @SerialName("none")
    @JsonNames("")
    None,
    /**
     * Only "ascii", "none" and an empty string decode; other values fail, and encoding None always
     * writes "none".
     */
    @SerialName("ascii")
    Ascii
}
