/*
 * Holds one firmware entry for kotlinx.serialization. Every field is nullable and defaults to
 * null, so any key may be missing from the input. Action, path type, file type, print type and
 * selftest use enum types from this same package.
 */
package com.starmicronics.stario10.internal.starconfiguration.firmwares

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unlike Configuration, deviceName is optional here. printType is an enum rather than a plain
 * string, and selftestAfterWriting uses FirmwaresSelftestAfterWriting instead of the
 * configurations enum.
 */
@Serializable
@SerialName("com.starmicronics.stario10.internal.starconfiguration.firmwares.Firmwares")
internal class Firmware(
    @SerialName("action")
    var action: FirmwaresAction? = null,

    @SerialName("device_name")
    var deviceName: String? = null,

    @SerialName("path_type")
    var pathType: FirmwaresPathType? = null,

    @SerialName("path")
    var path: String? = null,

    @SerialName("file_type")
    var fileType: FirmwaresFileType? = null,

    @SerialName("print_type")
    var printType: FirmwaresPrintType? = null,

    @SerialName("print_before_writing")
    var printBeforeWriting: String? = null,

    @SerialName("selftest_after_writing")
    var selftestAfterWriting: FirmwaresSelftestAfterWriting? = null
)
