/*
 * Describes one printer model as an immutable set of values: its emulation, a model name for the
 * StarXpand command parser, several optional name patterns (each a pair whose second string may be
 * null), an optional product id, and capability flags. The primary constructor gives a default to
 * every parameter except the first three, so an entry states only what differs. The secondary
 * constructor forwards a firmware name pattern and a product id to the primary one. Every property
 * is assigned once in init and never reassigned.
 */
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarPrinterEmulation

/**
 * Defaults: supportPortOpen is true, every other Boolean is false, and every nullable parameter is
 * null. A profile built with the secondary constructor therefore reports port open support and no
 * other capability.
 */
class PrinterProfile(
    val emulation: StarPrinterEmulation,
    starXpandCommandParserModelName: String,
    firmwareNamePattern: Pair<String, String?>,
    deviceModelPattern: Pair<String, String?>? = null,
    exModelNamePattern: Pair<String, String?>? = null,
    detectModelByExModelName: Boolean = false,
    bluetoothDeviceNamePattern: Pair<String, String?>? = null,
    peripheralNamePattern: Pair<String, String?>? = null,
    productId: Int? = null,
    productNamePattern: Pair<String, String?>? = null,
    legacyUsb: Boolean = false,
    isGetStatusViaTcp9100: Boolean = false,
    supportAutoSwitchInterface: Boolean = false,
    supportInputDevice: Boolean = false,
    supportDisplay: Boolean = false,
    supportPortOpen: Boolean = true,
    supportSpoolPrint: Boolean = false,
    supportStarConfig: Boolean = false,
    firmwareUpdateCapability: SpecFlags? = null,
) {
    /**
     * Override form used by specMap(): modelNamePattern is the firmware name pattern and
     * modelCode the product id; every flag keeps its default.
     */
    constructor(
        emulation: StarPrinterEmulation,
        starXpandModelName: String,
        modelNamePattern: Pair<String, String?>,
        modelCode: Int,
        exModelNamePattern: Pair<String, String?>? = null,
        bluetoothDeviceNamePattern: Pair<String, String?>? = null,
    ) : this(
        emulation, starXpandModelName, modelNamePattern, exModelNamePattern = exModelNamePattern,
        bluetoothDeviceNamePattern = bluetoothDeviceNamePattern, productId = modelCode,
    )

    /**
     * These properties have no initializers, so Kotlin requires init to assign each of them
     * exactly once; a new property needs its assignment added there or the class will not compile.
     */
    val starXpandCommandParserModelName: String
    val firmwareNamePattern: Pair<String, String?>
    val deviceModelPattern: Pair<String, String?>?
    val exModelNamePattern: Pair<String, String?>?
    val detectModelByExModelName: Boolean
    val bluetoothDeviceNamePattern: Pair<String, String?>?
    val peripheralNamePattern: Pair<String, String?>?
    val productId: Int?
    val productNamePattern: Pair<String, String?>?
    val legacyUsb: Boolean
    val isGetStatusViaTcp9100: Boolean
    val supportAutoSwitchInterface: Boolean
    val supportInputDevice: Boolean
    val supportDisplay: Boolean
    val supportPortOpen: Boolean
    val supportSpoolPrint: Boolean
    val supportStarConfig: Boolean
    val firmwareUpdateCapability: SpecFlags?

    init {
        // `this.` is needed because each constructor parameter shadows the property of the same
        // name.
        this.starXpandCommandParserModelName = starXpandCommandParserModelName
        this.firmwareNamePattern = firmwareNamePattern
        this.deviceModelPattern = deviceModelPattern
        this.exModelNamePattern = exModelNamePattern
        this.detectModelByExModelName = detectModelByExModelName
        this.bluetoothDeviceNamePattern = bluetoothDeviceNamePattern
        this.peripheralNamePattern = peripheralNamePattern
        this.productId = productId
        this.productNamePattern = productNamePattern
        this.legacyUsb = legacyUsb
        this.isGetStatusViaTcp9100 = isGetStatusViaTcp9100
        this.supportAutoSwitchInterface = supportAutoSwitchInterface
        this.supportInputDevice = supportInputDevice
        this.supportDisplay = supportDisplay
        this.supportPortOpen = supportPortOpen
        this.supportSpoolPrint = supportSpoolPrint
        this.supportStarConfig = supportStarConfig
        this.firmwareUpdateCapability = firmwareUpdateCapability
    }

    /**
     * Empty, but it gives a PrinterProfile.Companion receiver on which extension members can be
     * declared.
     */
    companion object
}
