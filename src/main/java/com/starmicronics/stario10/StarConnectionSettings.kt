package com.starmicronics.stario10

/**
 * A data class, so equality and copy cover all three settings, while toString is overridden to
 * print them in one line.
 */
data class StarConnectionSettings(
        /*
        --------------------------
        mandatory parameter
        --------------------------
         */
        /**
         * Specifies the interface type that is used for communication.
         * [InterfaceType.Bluetooth] is for classic Bluetooth which this device is able to discover.
         * To initialize a connection in Bluetooth, the pairing is not required beforehand.
         * [InterfaceType.BluetoothLE] is for Bluetooth low energy.
         * To communicate with a printer, the pairing is not required beforehand.
         * [InterfaceType.Lan] is for LAN interface.
         * To communicate with a printer, the printer and the device must be on the same network.
         */
        var interfaceType: InterfaceType,

        /*
        --------------------------
        optional parameter
        --------------------------
         */
        /**
         * Indicates the device name for connection specification (the default is FIRST_FOUND_DEVICE).
         * If FIRST_FOUND_DEVICE is specified as identifier, it connects to the first found device by matching type specified at connection.
         * For example, if InterfaceType.Bluetooth is set on Connection Settings, the device will find the first device via Bluetooth then connect.
         * If InterfaceType.BluetoothLE is set, the device will find the first device via Bluetooth LE then connect.
         * If you want to specify the printer than connect, you can put the device name.
         * For example, when Bluetooth connection is specified, you can set StarPrinter(or StarDevice)'s information as follows:
         * .interfaceType = InterfaceType.Bluetooth   >>>   .identifier = "TSP650II_00:12:92:11:AE:EA"
         * .interfaceType = InterfaceType.Lan         >>>   .identifier = "TSP650II_000012NNNNNN.local."
         * You can retrieve the Device Name using `discoverNearbyDevices` method of `StarDeviceDiscoveryManager`.
         */
        var identifier: String = FIRST_FOUND_DEVICE,

        /**
         * Specifies whether interface switching is allowed (the default is true).
         * Especially if you want to connect to the first found printer, it is often occur that the printer can be found but it can not connect.
         * If autoSwitchInterface is set to true, you can improve the connection success rate by switching to an alternative interface during connect operation.
         */
        var autoSwitchInterface: Boolean = true

) {
    companion object {
        /**
         * Sentinel identifier meaning no specific device. Any identifier equal to this string is
         * treated as "connect to the first device found", so a real device name must never match
         * it.
         */
        const val FIRST_FOUND_DEVICE = "FirstFoundDevice__DefinedByStar"
    }

    /**
     * Overridden so log output lists each setting by name in a fixed order.
     */
    override fun toString(): String {
        return "interfaceType : $interfaceType, identifier : $identifier, autoSwitchInterface : $autoSwitchInterface"
    }
}
