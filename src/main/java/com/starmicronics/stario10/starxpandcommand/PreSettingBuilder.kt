package com.starmicronics.stario10.starxpandcommand

/**
 * Device settings that [StarXpandCommandBuilder] writes ahead of every document (see
 * [StarXpandCommandBuilder.setPreSetting]); settings stay in the order they were added.
 */
class PreSettingBuilder {
    /**
     * LinkedHashMap keeps category ahead of contents. toMap copies each builder's map, so entries
     * added to a builder later are not seen here.
     */
    internal val parameters: LinkedHashMap<String, Any> = linkedMapOf(
        "category" to "PreSetting",
        "contents" to arrayListOf<Map<String, Any>>()
    )

    /**
     * Adds the bezel settings.
     */
    fun addBezelSetting(builder: BezelSettingBuilder) = apply {
        (parameters["contents"] as MutableList<Map<String, Any>>).add(builder.parameters.toMap())
    }

    /**
     * Adds the presenter settings.
     */
    fun addPresenterSetting(builder: PresenterSettingBuilder) = apply {
        (parameters["contents"] as MutableList<Map<String, Any>>).add(builder.parameters.toMap())
    }
}
