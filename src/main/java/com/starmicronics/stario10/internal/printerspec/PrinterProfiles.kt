/*
 * Merges the registry's printer profiles with a few profiles defined here and offers lookups over
 * the merged map. These lookups match a discovered name, device-model string or product name to a
 * model, and read a model's capabilities, emulation and command-parser name. Every lookup calls
 * specMap(), which builds a fresh merged map on each call, so the local entries are always seen in
 * place of the registry's. The many short wrappers further down forward to these same lookups
 * under other names.
 */
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.printerinformation.ModelDetectionInformation

// Entries defined here take precedence over the registry's entries for the same model.
fun PrinterProfile.Companion.specMap(): Map<StarPrinterModel, PrinterProfile> = PrinterSpecRegistry.specs + linkedMapOf(
    StarPrinterModel.SM_S230i to PrinterProfile(
        emulation = StarPrinterEmulation.StarPRNT,
        starXpandModelName = "SM_S230i",
        modelNamePattern = Pair("^SM-S23[0-9]I.*", null),
        modelCode = 67
    ),
    StarPrinterModel.SK1_4x to PrinterProfile(
        emulation = StarPrinterEmulation.StarPRNT,
        starXpandModelName = "SK1_4X",
        modelNamePattern = Pair("^SK1-4[0-9].*", null),
        modelCode = 81,
        exModelNamePattern = Pair("^SK1-4[0-9].*", null),
    ),
    StarPrinterModel.SK5_3x to PrinterProfile(
        emulation = StarPrinterEmulation.StarPRNT,
        starXpandModelName = "SK5_3X",
        modelNamePattern = Pair("^SK5-3[0-9].*", null),
        bluetoothDeviceNamePattern = Pair("^SK5.*\\(STR-001\\)$", null),
        modelCode = 79,
        exModelNamePattern = Pair("^SK5.*", null),
    ),
)

/**
 * Each matcher hands the raw name and the merged map to the registry, so the local entries above
 * take part in matching.
 */
internal fun PrinterProfile.Companion.matchByBluetoothDeviceName(bluetoothDeviceName: String): ModelDetectionInformation {
    return PrinterSpecRegistry.matchByBluetoothDeviceName(bluetoothDeviceName, specMap())
}

internal fun PrinterProfile.Companion.matchByDeviceModel(deviceModel: String?): ModelDetectionInformation {
    return PrinterSpecRegistry.matchByDeviceModel(deviceModel, specMap())
}

fun PrinterProfile.Companion.matchByExModelName(exModelName: String?): ModelDetectionInformation {
    return PrinterSpecRegistry.matchByExModelName(exModelName, specMap())
}

fun PrinterProfile.Companion.matchByFirmwareName(firmwareName: String): ModelDetectionInformation {
    return PrinterSpecRegistry.matchByFirmwareName(firmwareName, specMap())
}

fun PrinterProfile.Companion.matchByPeripheralName(peripheralName: String): ModelDetectionInformation {
    return PrinterSpecRegistry.matchByPeripheralName(peripheralName, specMap())
}

fun PrinterProfile.Companion.matchByProductName(productName: String?): ModelDetectionInformation {
    return PrinterSpecRegistry.matchByProductName(productName, specMap())
}

/**
 * Capability flags read false for a model with no profile, so such a model reports no
 * capabilities.
 */
fun StarPrinterModel.isSupportAutoSwitchInterface() = PrinterProfile.specMap().get(this)?.supportAutoSwitchInterface ?: false
fun StarPrinterModel.isSupportDisplay() = PrinterProfile.specMap().get(this)?.supportDisplay ?: false
fun StarPrinterModel.isSupportInputDevice() = PrinterProfile.specMap().get(this)?.supportInputDevice ?: false
fun StarPrinterModel.isSupportPortOpen() = PrinterProfile.specMap().get(this)?.supportPortOpen ?: false
fun StarPrinterModel.isSupportSpoolPrint() = PrinterProfile.specMap().get(this)?.supportSpoolPrint ?: false
fun StarPrinterModel.isSupportStarConfig() = PrinterProfile.specMap().get(this)?.supportStarConfig ?: false
fun StarPrinterModel.isGetStatusViaTcp9100() = PrinterProfile.specMap().get(this)?.isGetStatusViaTcp9100 ?: false
fun StarPrinterModel.isLegacyUsb() = PrinterProfile.specMap().get(this)?.legacyUsb ?: false
fun StarPrinterModel.isDetectModelByExModelName() = PrinterProfile.specMap().get(this)?.detectModelByExModelName ?: false
/**
 * Null when the model has no profile.
 */
fun StarPrinterModel.firmwareUpdateCapability() = PrinterProfile.specMap().get(this)?.firmwareUpdateCapability
/**
 * Falls back to the unknown emulation rather than null.
 */
fun StarPrinterModel.emulation() = PrinterProfile.specMap().get(this)?.emulation ?: StarPrinterEmulation.Unknown
/**
 * Reads the profile's command-parser model name; null for a model with no profile.
 */
fun StarPrinterModel.starXpandModelName() = PrinterProfile.specMap().get(this)?.starXpandCommandParserModelName

/**
 * True when the model has a profile; StarPrinter refuses to open a model without one.
 */
val StarPrinterModel.isSupported: Boolean get() = PrinterProfile.specMap().containsKey(this)
/**
 * Connection identifiers are fetched and stored only for models that switch interfaces.
 */
val StarPrinterModel.isGated: Boolean get() = isSupportAutoSwitchInterface()
/**
 * Renamed views of the status-over-9100 and legacy-USB flags, false when there is no profile.
 */
val StarPrinterModel.hasAutomaticStatus: Boolean get() = isGetStatusViaTcp9100()
val StarPrinterModel.isPollingModel: Boolean get() = isLegacyUsb()
/**
 * Both return the profile's firmware-update capability, null when the model has no profile.
 */
fun StarPrinterModel.findSpecFlags(): SpecFlags? = firmwareUpdateCapability()
fun getSpecFlags(model: StarPrinterModel): SpecFlags? = model.firmwareUpdateCapability()
/**
 * Plain-function forms of the display and input-device flags, false when there is no profile.
 */
fun supportsDisplay(model: StarPrinterModel): Boolean = model.isSupportDisplay()
fun supportsInputDevice(model: StarPrinterModel): Boolean = model.isSupportInputDevice()
fun StarPrinterModel.supportsSpoolPrint(): Boolean = isSupportSpoolPrint()
fun StarPrinterModel.supportsStarConfig(): Boolean = isSupportStarConfig()
/**
 * Three spellings of the same emulation lookup, each falling back to the unknown emulation.
 */
fun StarPrinterModel.emulationFor(): StarPrinterEmulation = emulation()
val StarPrinterModel.emulationOf: StarPrinterEmulation get() = emulation()
fun StarPrinterModel.emulationOf(): StarPrinterEmulation = emulation()
/**
 * Compares against the Unknown constant only and does not consult the profile map.
 */
fun StarPrinterModel.isUnknownModel(): Boolean = this == StarPrinterModel.Unknown
fun getModelName(model: StarPrinterModel): String? = model.starXpandModelName()

/**
 * True when some model of this emulation is told apart only by its name detail, so a discovery
 * reply must carry that field.
 */
fun StarPrinterEmulation.isNameDetailRequired(): Boolean =
    PrinterProfile.specMap().values.any { it.emulation == this && it.detectModelByExModelName }

/**
 * Profile of the model matched by the device model; a name that matches no model gets a profile
 * with the unknown emulation.
 */
fun PrinterProfile.Companion.findPrinterProfile(deviceModel: String): PrinterProfile =
    specMap()[matchByDeviceModel(deviceModel).model] ?: PrinterProfile(StarPrinterEmulation.Unknown, "", Pair("", null))

/**
 * Each alias forwards to one matcher: firmware name, Bluetooth device name, product name and
 * peripheral name in turn.
 */
fun PrinterProfile.Companion.detectModel(printerModelString: String) = matchByFirmwareName(printerModelString)
fun PrinterProfile.Companion.detectModelDetectionInformation(name: String) = matchByBluetoothDeviceName(name)
fun PrinterProfile.Companion.detectModelInformation(name: String?) = matchByProductName(name)
fun PrinterProfile.Companion.findPrinterInfo(name: String) = matchByPeripheralName(name)
/**
 * These take the companion as a parameter instead of a receiver and otherwise match exactly like
 * matchByDeviceModel and matchByExModelName.
 */
fun detectByModelName(profile: PrinterProfile.Companion, deviceModel: String) = profile.matchByDeviceModel(deviceModel)
fun detectByExModelName(profile: PrinterProfile.Companion, exModelName: String) = profile.matchByExModelName(exModelName)
