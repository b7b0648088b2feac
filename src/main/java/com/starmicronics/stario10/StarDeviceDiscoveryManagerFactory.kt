/*
 * Builds a device discovery manager for a list of interface types. The public create rejects an
 * empty list, drops duplicates and passes each distinct type to the private per-type create. A
 * single type returns its manager directly, while several are wrapped in a
 * CompositeDiscoveryManager. The per-type create maps Lan, Bluetooth and Usb to managers and
 * throws for any other type.
 */
package com.starmicronics.stario10

import android.content.Context
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.stardevicediscoverymanager.AccessoryDiscoveryManager
import com.starmicronics.stario10.internal.stardevicediscoverymanager.BluetoothDiscoveryManager
import com.starmicronics.stario10.internal.stardevicediscoverymanager.CompositeDiscoveryManager
import com.starmicronics.stario10.internal.stardevicediscoverymanager.DeviceDiscoveryManager
import com.starmicronics.stario10.internal.stardevicediscoverymanager.DeviceDiscoveryManagerBase
import com.starmicronics.stario10.internal.stardevicediscoverymanager.NetworkPrinterDiscoverer

/**
 * StarDeviceDiscoveryManagerFactory is a utility class to make an instance of the StarDeviceDiscoveryManager.
 */
class StarDeviceDiscoveryManagerFactory private constructor() {
    companion object {
        /**
         * Make an instance of the StarDeviceDiscoveryManager.
         * @param interfaceTypes The interface types to search.
         * @param context The context.
         * @return An instance of the StarDeviceDiscoveryManager.
         */
        fun create(interfaceTypes: List<InterfaceType>, context: Context): StarDeviceDiscoveryManager {
            LogHelper.formatter.createEntry(this).log { LogHelper.formatter.formatParameters(interfaceTypes) }

            // An empty list is logged and rejected with StarIO10ArgumentException before any
            // manager is built.
            if (interfaceTypes.isEmpty()) {
                val e = StarIO10ArgumentException(
                        StarIO10ErrorMessage.InterfaceIsNotSpecified
                                .errorMessage)
                LogHelper.formatter.createEntry(this).log { LogHelper.formatter.formatError(e) }
                throw e
            }

            // Duplicates are removed, so a list such as [Lan, Lan] produces one manager rather
            // than two for the same interface.
            val types = interfaceTypes.distinct()

            // With one distinct type, interfaceTypes.first() is that type, because distinct keeps
            // the list's first element.
            if (types.count() == 1) {
                return create(interfaceTypes.first(), context)
            }

            val managers = mutableListOf<StarDeviceDiscoveryManager>()
            for (interfaceType in types) {
                managers.add(create(interfaceType, context))
            }

            // Each sub-manager is built before the composite, so an unsupported type anywhere in
            // the list throws and no composite is returned.
            return CompositeDiscoveryManager(managers, context)
        }

        private fun create(interfaceType: InterfaceType, context: Context): StarDeviceDiscoveryManager {
            LogHelper.formatter.createEntry(this).log { LogHelper.formatter.formatParameters(interfaceType) }

            return when (interfaceType) {
                InterfaceType.Lan -> NetworkPrinterDiscoverer(context)
                InterfaceType.Bluetooth -> BluetoothDiscoveryManager(context)
                // Usb returns a composite of two managers even when Usb is the only type
                // requested.
                InterfaceType.Usb -> {
                    val managers = listOf<DeviceDiscoveryManagerBase>(
                            DeviceDiscoveryManager(context),
                            AccessoryDiscoveryManager(context))

                    CompositeDiscoveryManager(managers, context)
                }
                else -> {
                    val e = StarIO10ArgumentException(
                            StarIO10ErrorMessage.NotSupportedInterface
                                    .errorMessage)
                    LogHelper.formatter.createEntry(this).log { LogHelper.formatter.formatError(e) }
                    throw e
                }
            }
        }
    }
}
