/*
 * Models a configuration document that is read and written with kotlinx.serialization. It has a
 * required title and version, plus optional notification mode, print-when-completed settings,
 * firmware list and configuration list. Each optional field defaults to null, so it may be missing
 * when the document is decoded.
 */
package com.starmicronics.stario10.internal.starconfiguration

import com.starmicronics.stario10.internal.starconfiguration.configurations.Configuration
import com.starmicronics.stario10.internal.starconfiguration.firmwares.Firmware
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class StarConfiguration(val title: String,
                                 val version: String,
                                 var notification: StarConfigurationNotification? = null,
                                 @SerialName("print_when_completed_type")
                                 var printWhenCompletedType: StarConfigurationPrintWhenCompletedType? = null,
                                 @SerialName("print_when_completed")
                                 var printWhenCompleted: String? = null,
                                 var firmwares: List<Firmware>? = null,
                                 var configurations: List<Configuration>? = null)
