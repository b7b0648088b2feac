/*
 * One firmware entry (model, password, type, main and boot versions), decoded by
 * kotlinx.serialization from the JSON keys named in each SerialName.
 */
package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class FirmwareInfo(@SerialName("model") val model: String,
                @SerialName("password") val password: String,
                @SerialName("type") val type: String,
                @SerialName("mainVersion") val mainVersion: String,
                @SerialName("bootVersion") val bootVersion: String)
