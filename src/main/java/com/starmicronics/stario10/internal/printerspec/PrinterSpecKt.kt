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
 * Every matcher rebuilds specMap() on each call, so the local overrides for SM_S230i, SK1_4x and
 * SK5_3x always win over registry entries for those models.
 */
internal fun PrinterProfile.Companion.matchByBluetoothDeviceName(bluetoothDeviceName: String): ModelDetectionInformation {
    return PrinterSpecRegistry.detectByBluetoothDeviceName(bluetoothDeviceName, specMap())
}

internal fun PrinterProfile.Companion.matchByDeviceModel(deviceModel: String?): ModelDetectionInformation {
    return PrinterSpecRegistry.detectByDeviceModel(deviceModel, specMap())
}

/**
 * For SK5_3x the ex-name pattern "^SK5.*" is broader than its model-name pattern "^SK5-3[0-9].*",
 * so any name starting with SK5 matches here.
 */
fun PrinterProfile.Companion.matchByExModelName(exModelName: String?): ModelDetectionInformation {
    return PrinterSpecRegistry.detectByExModelName(exModelName, specMap())
}

fun PrinterProfile.Companion.matchByFirmwareName(firmwareName: String): ModelDetectionInformation {
    return PrinterSpecRegistry.detectByFirmwareName(firmwareName, specMap())
}

fun PrinterProfile.Companion.matchByPeripheralName(peripheralName: String): ModelDetectionInformation {
    return PrinterSpecRegistry.detectByPeripheralName(peripheralName, specMap())
}

fun PrinterProfile.Companion.matchByProductName(productName: String?): ModelDetectionInformation {
    return PrinterSpecRegistry.detectByProductName(productName, specMap())
}

/**
 * A model with no profile in specMap() reports false for every capability flag below, never
 * throws.
 */
fun StarPrinterModel.isSupportAutoSwitchInterface() = PrinterProfile.specMap().get(this)?.isSupportAutoSwitchInterface ?: false
fun StarPrinterModel.isSupportDisplay() = PrinterProfile.specMap().get(this)?.isSupportDisplay ?: false
fun StarPrinterModel.isSupportInputDevice() = PrinterProfile.specMap().get(this)?.isSupportInputDevice ?: false
fun StarPrinterModel.isSupportPortOpen() = PrinterProfile.specMap().get(this)?.isSupportPortOpen ?: false
fun StarPrinterModel.isSupportSpoolPrint() = PrinterProfile.specMap().get(this)?.isSupportSpoolPrint ?: false
fun StarPrinterModel.isSupportStarConfig() = PrinterProfile.specMap().get(this)?.isSupportStarConfig ?: false
fun StarPrinterModel.isGetStatusViaTcp9100() = PrinterProfile.specMap().get(this)?.isGetStatusViaTcp9100 ?: false
fun StarPrinterModel.isLegacyUsb() = PrinterProfile.specMap().get(this)?.isLegacyUsb ?: false
fun StarPrinterModel.isDetectModelByExModelName() = PrinterProfile.specMap().get(this)?.isDetectModelByExModelName ?: false
/**
 * No default here: null means the model has no profile, not that updating is unsupported.
 */
fun StarPrinterModel.firmwareUpdateCapability() = PrinterProfile.specMap().get(this)?.firmwareUpdateCapability
/**
 * Unmatched models fall back to StarPrinterEmulation.Unknown rather than null, so callers always
 * get an emulation value.
 */
fun StarPrinterModel.emulation() = PrinterProfile.specMap().get(this)?.emulation ?: StarPrinterEmulation.Unknown
/**
 * Null when the model has no profile in specMap().
 */
fun StarPrinterModel.starXpandModelName() = PrinterProfile.specMap().get(this)?.starXpandModelName
