/*
 * Lists the values allowed for a configuration's selftest_after_writing key. Each constant is
 * serialized as the lowercase string given in its SerialName.
 */
package com.starmicronics.stario10.internal.starconfiguration.configurations

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The type-level SerialName only names this enum in serial descriptors; the SerialNames on the
 * constants set the text that is written and read.
 */
@Serializable
@SerialName("com.starmicronics.stario10.internal.starconfiguration.configurations.ConfigurationSelftestAfterWriting")
internal enum class SelftestAfterWriting {
    @SerialName("none") None,
    @SerialName("all") All,
    @SerialName("msw") Msw,
    @SerialName("bluetooth") Bluetooth,
    @SerialName("network") Network,
    @SerialName("printer") Printer,
    @SerialName("version") Version
}
