package com.starmicronics.stario10.internal.printerspec

/**
 * Firmware update capability of a model: whether it can be updated, whether its variants are told
 * apart by the interfaces it reports, and whether the firmware is written in chunks.
 */
data class SpecFlags(val isUpdatable: Boolean, val hasInterfaces: Boolean, val isChunked: Boolean)
