/*
 * Top-level JSON shape: a "firmwareInfo" array, each element decoded as a FirmwareInfo.
 */
package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class JsonFirmwareInfoList(@SerialName("firmwareInfo") val firmwareInfo: List<FirmwareInfo>)
