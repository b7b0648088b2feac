package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.internal.starxpandcommand.ValueFormatter
import com.starmicronics.stario10.starxpandcommand.drawer.OpenParameter

/**
 * [StarXpandCommand.DrawerBuilder] is a class used to create drawer.
 *
 * @see [StarXpandCommand.DrawerBuilder.actionOpen]
 */
class DrawerBuilder {
    /**
     * A drawer entry is a category plus an ordered list of actions. Each actionOpen call appends
     * one entry, and repeated opens stay in call order.
     */
    internal val parameters: LinkedHashMap<String, Any> =
        linkedMapOf("category" to "Drawer", "contents" to arrayListOf<LinkedHashMap<String, Any>>())

    /**
     * Control the opening operation of the drawer.
     *
     * @param parameter The property is the parameter to control the drawer. For more information, see [OpenParameter].
     * @return It returns the [StarXpandCommand.DrawerBuilder] itself since the return type is [StarXpandCommand.DrawerBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun actionOpen(parameter: OpenParameter) = apply {
        (parameters["contents"] as MutableList<Map<String, Any>>).add(
            linkedMapOf(
                "method" to "Action.Open",
                "parameter" to linkedMapOf(
                    "channel" to ValueFormatter.drawerChannelToString(parameter.channel),
                    "on_time" to parameter.onTime
                )
            )
        )
    }
}
