package com.starmicronics.stario10

import com.starmicronics.stario10.internal.util.BitFlags

/**
 * The WLanSettingServiceStatus class represents status of WLAN setting service.
 *
 * @property isInfrastructureMode isInfrastructureMode indicates whether the value is locked to Infrastructure network.
 * @property isConnectedWiredLan isConnectedWiredLan indicates whether the printer is connected to Wired Lan.
 * @property isAPConnectionSucceeded isAPConnectionSucceeded indicates whether the Wireless AP connection succeeded.
 */
class WLanSettingServiceStatus(status: Int) {
    val isInfrastructureMode: Boolean
    val isConnectedWiredLan: Boolean
    val isAPConnectionSucceeded: Boolean

    init {
        // Only the low 8 bits of status are read, because toByte() drops the rest; each flag is
        // tested on that byte, so higher bits never affect these values.
        isInfrastructureMode = BitFlags(status.toByte()).contains(BitFlags.bit8)
        // The three flags are independent, so any combination, including all false for status 0,
        // is possible.
        isConnectedWiredLan = BitFlags(status.toByte()).contains(BitFlags.bit4)
        isAPConnectionSucceeded = BitFlags(status.toByte()).contains(BitFlags.bit1)
    }

    override fun toString(): String {
        return "isInfrastructureMode : $isInfrastructureMode, isConnectedWiredLan : $isConnectedWiredLan, isAPConnectionSucceeded : $isAPConnectionSucceeded"
    }
}
