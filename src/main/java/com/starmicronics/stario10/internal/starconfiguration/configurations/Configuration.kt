/*
 * Describes one configuration entry for kotlinx.serialization. Only deviceName is required, and
 * the three optional fields take null when their keys are absent.
 */
package com.starmicronics.stario10.internal.starconfiguration.configurations

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property is read and written under the snake_case key in its own SerialName rather than
 * under its Kotlin name.
 */
@Serializable
@SerialName("com.starmicronics.stario10.internal.starconfiguration.configurations.Configurations")
internal class Configuration(
    @SerialName("device_name")
    val deviceName: String,

    @SerialName("print_type")
    var printType: String? = null,

    @SerialName("print_before_writing")
    var printBeforeWriting: String? = null,

    @SerialName("selftest_after_writing")
    var selftestAfterWriting: SelftestAfterWriting? = null
)
