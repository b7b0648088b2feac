/*
 * Identifies a printer model by matching the identifier strings a printer or its connection
 * reports (device model, ex model name, firmware name, peripheral name, product name, Bluetooth
 * device name) against a table of regex pairs for each model. The table also holds each model's
 * emulation and capability flags. Each matchBy function walks the shared specs map twice in
 * insertion order: first against each entry's primary pattern, then against its fallback pattern,
 * returning on the first hit and marking fallback hits with isFallback. Because the first hit
 * wins, the order of entries in specs is part of the matching rules. When nothing fits, or a
 * nullable input is null, the result carries StarPrinterModel.Unknown, and the functions keep no
 * state of their own, so they can be called in any order.
 */
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.printerinformation.ModelDetectionInformation

/**
 * The only constructor is private, so no instance is created from outside; all use goes through
 * the companion object's table and functions.
 */
class PrinterSpecRegistry private constructor() {
    /**
     * Named companion holding the spec table and the matchBy functions; Kotlin callers reach them
     * through the class name, as in PrinterSpecRegistry.matchByFirmwareName(name).
     */
    companion object PrinterMatcher {
        /**
         * Specs for each model, kept in a LinkedHashMap whose iteration follows the insertion
         * order written here; every matcher scans in that order and stops at the first hit. In
         * each identifier Pair, first is the primary regex and second an optional fallback; a null
         * Pair means that identifier never detects the model. firmwareNamePattern is the only Pair
         * read without a null check, and every entry supplies one. TSP100IV_SK must stay ahead of
         * TSP100IV: a name such as TSP143IV SK fits both primary patterns, and moving the SK entry
         * later would report it as TSP100IV.
         */
        @Suppress("SpellCheckingInspection", "RedundantEscapeCharacter")
        internal val specs: LinkedHashMap<StarPrinterModel, PrinterProfile> = linkedMapOf<StarPrinterModel, PrinterProfile>(
            StarPrinterModel.TSP100IV_SK to PrinterProfile(
                StarPrinterEmulation.StarPRNT,
                "TSP100IV_SK",
                firmwareNamePattern = Pair("^TSP1[0-9]{2}IV.*SK.*", "^TSP1[0-9]{2}.*SK.*"),
                deviceModelPattern = Pair("^TSP1[0-9]{2}IV.*SK.*\\(STR-001\\)$", "^TSP1[0-9]{2}.*SK.*\\(STR-001\\)$"),
                exModelNamePattern = Pair("^TSP1[0-9]{2}IV.*SK.*", "^TSP1[0-9]{2}.*SK.*"),
                peripheralNamePattern = Pair("^TSP1[0-9]{2}IV.*SK.*", "^TSP1[0-9]{2}.*SK.*"),
                detectModelByExModelName = true,
                bluetoothDeviceNamePattern = Pair("^TSP1[0-9]{2}IV.*SK.*", "^TSP1[0-9]{2}.*SK.*"),
                productId = 3,
                productNamePattern = Pair("^Star TSP1[0-9]{2}IV.*SK.*", "^Star TSP1[0-9]{2}.*SK.*"),
                legacyUsb = false,
                isGetStatusViaTcp9100 = false,
                supportAutoSwitchInterface = true,
                supportInputDevice = true,
                supportDisplay = true,
                supportPortOpen = false,
                supportSpoolPrint = false,
                supportStarConfig = false,
                firmwareUpdateCapability = SpecFlags(true, true, false)
            ),
            StarPrinterModel.TSP100IV to PrinterProfile(
                StarPrinterEmulation.StarPRNT,
                "TSP100IV",
                firmwareNamePattern = Pair("^TSP1[0-9]{2}IV.*", "^TSP1[0-9]{2}.*"),
                deviceModelPattern = Pair("^TSP1[0-9]{2}IV.*\\(STR-001\\)$", "^TSP1[0-9]{2}.*\\(STR-001\\)$"),
                exModelNamePattern = Pair("^TSP1[0-9]{2}IV.*", "^TSP1[0-9]{2}.*"),
                peripheralNamePattern = Pair("^TSP1[0-9]{2}IV.*", "^TSP1[0-9]{2}.*"),
                detectModelByExModelName = true,
                bluetoothDeviceNamePattern = Pair("^TSP1[0-9]{2}IV.*", "^TSP1[0-9]{2}[^-]+.*"),
                productId = 3,
                productNamePattern = Pair("^Star TSP1[0-9]{2}IV.*", "^Star TSP1[0-9]{2}.*"),
                legacyUsb = false,
                isGetStatusViaTcp9100 = false,
                supportAutoSwitchInterface = true,
                supportInputDevice = true,
                supportDisplay = true,
                supportPortOpen = false,
                supportSpoolPrint = false,
                supportStarConfig = false,
                firmwareUpdateCapability = SpecFlags(true, true, false)
            ),
            StarPrinterModel.TSP100IIIW to PrinterProfile(
                StarPrinterEmulation.StarGraphic,
                "TSP100IIIW",
                firmwareNamePattern = Pair("^TSP100IIIW.*", null),
                deviceModelPattern = Pair("^TSP1[0-9]{2}IIIW \\(STR_T-001\\)$", null),
                exModelNamePattern = null,
                peripheralNamePattern = null,
                detectModelByExModelName = false,
                bluetoothDeviceNamePattern = null,
                productId = null,
                productNamePattern = null,
                legacyUsb = false,
                isGetStatusViaTcp9100 = false,
                supportAutoSwitchInterface = false,
                supportInputDevice = false,
                supportDisplay = false,
                supportPortOpen = false,
                supportSpoolPrint = false,
                supportStarConfig = false,
                firmwareUpdateCapability = SpecFlags(true, false, false)
            ),
            StarPrinterModel.TSP100IIILAN to PrinterProfile(
                StarPrinterEmulation.StarGraphic,
                "TSP100IIILAN",
                firmwareNamePattern = Pair("^TSP100IIILAN.*", null),
                deviceModelPattern = Pair("^TSP1[0-9]{2}IIILAN \\(STR_T-001\\)$", null),
                exModelNamePattern = null,
                peripheralNamePattern = null,
                detectModelByExModelName = false,
                bluetoothDeviceNamePattern = null,
                productId = null,
                productNamePattern = null,
                legacyUsb = false,
                isGetStatusViaTcp9100 = false,
                supportAutoSwitchInterface = false,
                supportInputDevice = false,
                supportDisplay = false,
                supportPortOpen = false,
                supportSpoolPrint = false,
                supportStarConfig = false,
                firmwareUpdateCapability = SpecFlags(true, false, false)
            ),
            StarPrinterModel.TSP100LAN to PrinterProfile(
                StarPrinterEmulation.StarGraphic,
                "TSP100LAN",
                firmwareNamePattern = Pair("", null),
                deviceModelPattern = Pair("^TSP1[0-9]{2} \\(STR_T-001\\)$", null),
                exModelNamePattern = null,
                peripheralNamePattern = null,
                detectModelByExModelName = false,
                bluetoothDeviceNamePattern = null,
                productId = null,
                productNamePattern = null,
                legacyUsb = false,
                isGetStatusViaTcp9100 = false,
                supportAutoSwitchInterface = false,
                supportInputDevice = false,
                supportDisplay = false,
                supportPortOpen = false,
                supportSpoolPrint = false,
                supportStarConfig = false,
                firmwareUpdateCapability = null
            ),
            StarPrinterModel.TSP100IIIBI to PrinterProfile(
                StarPrinterEmulation.StarGraphic,
                "TSP100IIIBI",
                firmwareNamePattern = Pair("^TSP100IIIB.*", null),
                deviceModelPattern = null,
                exModelNamePattern = null,
                peripheralNamePattern = null,
                detectModelByExModelName = false,
                bluetoothDeviceNamePattern = Pair("^TSP100-.*", null),
                productId = null,
                productNamePattern = null,
                legacyUsb = false,
                isGetStatusViaTcp9100 = false,
                supportAutoSwitchInterface = false,
                supportInputDevice = false,
                supportDisplay = false,
                supportPortOpen = false,
                supportSpoolPrint = false,
                supportStarConfig = false,
                firmwareUpdateCapability = SpecFlags(true, false, false)
            ),
            StarPrinterModel.TSP100IIIU to PrinterProfile(
                StarPrinterEmulation.StarGraphic,
                "TSP100IIIU",
                firmwareNamePattern = Pair("^TSP100IIIU.*", null),
                deviceModelPattern = null,
                exModelNamePattern = null,
                peripheralNamePattern = null,
                detectModelByExModelName = false,
                bluetoothDeviceNamePattern = null,
                productId = 3,
                productNamePattern = Pair("^Star TSP1[0-9]{2}IIIU", null),
                legacyUsb = false,
                isGetStatusViaTcp9100 = false,
                supportAutoSwitchInterface = false,
                supportInputDevice = false,
                supportDisplay = true,
                supportPortOpen = false,
                supportSpoolPrint = false,
                supportStarConfig = false,
                firmwareUpdateCapability = SpecFlags(true, false, false)
            ),
            StarPrinterModel.TSP100IIU_Plus to PrinterProfile(
                StarPrinterEmulation.StarGraphic,
                "TSP100IIU+",
                firmwareNamePattern = Pair("^TSP100IIU\\+.*", null),
                deviceModelPattern = null,
                exModelNamePattern = null,
                peripheralNamePattern = null,
                detectModelByExModelName = false,
                bluetoothDeviceNamePattern = null,
                productId = 3,
                productNamePattern = Pair("^Star TSP1[0-9]{2}IIU\\+", null),
                legacyUsb = false,
                isGetStatusViaTcp9100 = false,
                supportAutoSwitchInterface = false,
                supportInputDevice = false,
                supportDisplay = false,
                supportPortOpen = false,
                supportSpoolPrint = false,
                supportStarConfig = false,
                firmwareUpdateCapability = SpecFlags(true, false, false)
            ),
            StarPrinterModel.TSP100ECO to PrinterProfile(
                StarPrinterEmulation.StarGraphic,
                "TSP100ECO",
                firmwareNamePattern = Pair("", null),
                deviceModelPattern = null,
                exModelNamePattern = null,
                peripheralNamePattern = null,
                detectModelByExModelName = false,
                bluetoothDeviceNamePattern = null,
                productId = 3,
                productNamePattern = Pair("^Star TSP1[0-9]{2}ECO", null),
                legacyUsb = true,
                isGetStatusViaTcp9100 = false,
                supportAutoSwitchInterface = false,
                supportInputDevice = false,
                supportDisplay = false,
                supportPortOpen = false,
                supportSpoolPrint = false,
                supportStarConfig = false,
                firmwareUpdateCapability = null
            ),
            StarPrinterModel.mPOP to PrinterProfile(
                StarPrinterEmulation.StarPRNT,
                "mPOP",
                firmwareNamePattern = Pair("^POP[0-9]{2}.*", null),
                deviceModelPattern = null,
                exModelNamePattern = null,
                peripheralNamePattern = null,
                detectModelByExModelName = false,
                bluetoothDeviceNamePattern = Pair(".*mPOP.*-.*", null),
                productId = 23,
                productNamePattern = Pair("^mPOP.*", null),
                legacyUsb = false,
                isGetStatusViaTcp9100 = false,
                supportAutoSwitchInterface = false,
                supportInputDevice = true,
                supportDisplay = true,
                supportPortOpen = false,
                supportSpoolPrint = false,
                supportStarConfig = false,
                firmwareUpdateCapability = SpecFlags(true, true, false)
            ),
            StarPrinterModel.mC_Print2 to PrinterProfile(
                StarPrinterEmulation.StarPRNT,
                "mC_Print2",
                firmwareNamePattern = Pair("^mC-Print2.*", null),
                deviceModelPattern = Pair("^MCP2[0-9].*\\(STR-001\\)$", null),
                exModelNamePattern = null,
                peripheralNamePattern = null,
                detectModelByExModelName = false,
                bluetoothDeviceNamePattern = Pair("^mC-Print2.*-.*", null),
                productId = 73,
                productNamePattern = Pair("^mC-Print2.*", null),
                legacyUsb = false,
                isGetStatusViaTcp9100 = false,
                supportAutoSwitchInterface = true,
                supportInputDevice = true,
                supportDisplay = true,
                supportPortOpen = false,
                supportSpoolPrint = false,
                supportStarConfig = false,
                firmwareUpdateCapability = SpecFlags(true, true, false)
            ),
            StarPrinterModel.mC_Print3 to PrinterProfile(
                StarPrinterEmulation.StarPRNT,
                "mC_Print3",
                firmwareNamePattern = Pair("^mC-Print3.*", null),
                deviceModelPattern = Pair("^MCP3[0-9].*\\(STR-001\\)$", null),
                exModelNamePattern = null,
                peripheralNamePattern = null,
                detectModelByExModelName = false,
                bluetoothDeviceNamePattern = Pair("^mC-Print3.*-.*", null),
                productId = 71,
                productNamePattern = Pair("^mC-Print3.*", null),
                legacyUsb = false,
                isGetStatusViaTcp9100 = false,
                supportAutoSwitchInterface = true,
                supportInputDevice = true,
                supportDisplay = true,
                supportPortOpen = false,
                supportSpoolPrint = false,
                supportStarConfig = false,
                firmwareUpdateCapability = SpecFlags(true, true, false)
            ),
            StarPrinterModel.mC_Label2 to PrinterProfile(
                StarPrinterEmulation.StarPRNT,
                "mC_Label2",
                firmwareNamePattern = Pair("^mC-Label2.*", null),
                deviceModelPattern = Pair("^MCL2[0-9].*\\(STR-001\\)$", null),
                exModelNamePattern = null,
                peripheralNamePattern = Pair("^mC-Label2.*", null),
                detectModelByExModelName = false,
                bluetoothDeviceNamePattern = Pair("^mC-Label2.*-.*", null),
                productId = 29,
                productNamePattern = Pair("^mC-Label2.*", null),
                legacyUsb = false,
                isGetStatusViaTcp9100 = false,
                supportAutoSwitchInterface = true,
                supportInputDevice = true,
                supportDisplay = true,
                supportPortOpen = false,
                supportSpoolPrint = false,
                supportStarConfig = true,
                firmwareUpdateCapability = SpecFlags(true, true, false)
            ),
            StarPrinterModel.mC_Label3 to PrinterProfile(
                StarPrinterEmulation.StarPRNT,
                "mC_Label3",
                firmwareNamePattern = Pair("^mC-Label3.*", null),
                deviceModelPattern = Pair("^MCL3[0-9].*\\(STR-001\\)$", null),
                exModelNamePattern = null,
                peripheralNamePattern = null,
                detectModelByExModelName = false,
                bluetoothDeviceNamePattern = Pair("^mC-Label3.*-.*", null),
                productId = 25,
                productNamePattern = Pair("^mC-Label3.*", null),
                legacyUsb = false,
                isGetStatusViaTcp9100 = true,
                supportAutoSwitchInterface = true,
                supportInputDevice = true,
                supportDisplay = true,
                supportPortOpen = false,
                supportSpoolPrint = true,
                supportStarConfig = true,
                firmwareUpdateCapability = SpecFlags(true, true, true)
            ),
            StarPrinterModel.BSC10II to PrinterProfile(
                StarPrinterEmulation.StarPRNT,
                "BSC10II",
                firmwareNamePattern = Pair("^BSC[0-9]{2}IIVer.*", "^BSC[0-9]{2}.*"),
                deviceModelPattern = Pair("^BSC[0-9]{2}II \\(STR-001\\)$", "^BSC[0-9]{2}.*\\(STR-001\\)$"),
                exModelNamePattern = null,
                peripheralNamePattern = null,
                detectModelByExModelName = false,
                bluetoothDeviceNamePattern = null,
                productId = 27,
                productNamePattern = Pair("^BSC[0-9]{2}II$", "^BSC[0-9]{2}.*"),
                legacyUsb = false,
                isGetStatusViaTcp9100 = false,
                supportAutoSwitchInterface = true,
                supportInputDevice = false,
                supportDisplay = false,
                supportPortOpen = false,
                supportSpoolPrint = false,
                supportStarConfig = false,
                firmwareUpdateCapability = SpecFlags(true, true, false)
            ),
            StarPrinterModel.TSP650II to PrinterProfile(
                StarPrinterEmulation.StarLine,
                "TSP650II",
                firmwareNamePattern = Pair("^TSP650II.*", null),
                deviceModelPattern = Pair("^TSP65[0-9] \\(STR_T-001\\)$", null),
                exModelNamePattern = null,
                peripheralNamePattern = null,
                detectModelByExModelName = false,
                bluetoothDeviceNamePattern = null,
                productId = 1,
                productNamePattern = Pair("^TSP65[0-9] \\(STR.*\\).*", null),
                legacyUsb = true,
                isGetStatusViaTcp9100 = false,
                supportAutoSwitchInterface = false,
                supportInputDevice = false,
                supportDisplay = false,
                supportPortOpen = false,
                supportSpoolPrint = false,
                supportStarConfig = false,
                firmwareUpdateCapability = null
            ),
            StarPrinterModel.TSP700II to PrinterProfile(
                StarPrinterEmulation.StarLine,
                "TSP700II",
                firmwareNamePattern = Pair("^TSP700II.*", null),
                deviceModelPattern = Pair("^TSP7[0-9]{2}II \\(STR_T-001\\)$", null),
                exModelNamePattern = null,
                peripheralNamePattern = null,
                detectModelByExModelName = false,
                bluetoothDeviceNamePattern = null,
                productId = 1,
                productNamePattern = Pair("^TSP7[0-9]{2}II \\(STR.*\\).*", null),
                legacyUsb = true,
                isGetStatusViaTcp9100 = false,
                supportAutoSwitchInterface = false,
                supportInputDevice = false,
                supportDisplay = false,
                supportPortOpen = false,
                supportSpoolPrint = false,
                supportStarConfig = false,
                firmwareUpdateCapability = null
            ),
            StarPrinterModel.TSP800II to PrinterProfile(
                StarPrinterEmulation.StarLine,
                "TSP800II",
                firmwareNamePattern = Pair("^TSP800II.*", null),
                deviceModelPattern = Pair("^TSP8[0-9]{2}II \\(STR_T-001\\)$", null),
                exModelNamePattern = null,
                peripheralNamePattern = null,
                detectModelByExModelName = false,
                bluetoothDeviceNamePattern = null,
                productId = 1,
                productNamePattern = Pair("^TSP8[0-9]{2}II \\(STR.*\\).*", null),
                legacyUsb = true,
                isGetStatusViaTcp9100 = false,
                supportAutoSwitchInterface = false,
                supportInputDevice = false,
                supportDisplay = false,
                supportPortOpen = false,
                supportSpoolPrint = false,
                supportStarConfig = false,
                firmwareUpdateCapability = null
            ),
            StarPrinterModel.SP700 to PrinterProfile(
                StarPrinterEmulation.StarDot,
                "SP700",
                firmwareNamePattern = Pair("^S7.*", null),
                deviceModelPattern = Pair("^SP7[0-9]{2} \\(STR-001\\)$", null),
                exModelNamePattern = null,
                peripheralNamePattern = null,
                detectModelByExModelName = false,
                bluetoothDeviceNamePattern = null,
                productId = 1,
                productNamePattern = Pair("^SP7[0-9]{2}.*", null),
                legacyUsb = true,
                isGetStatusViaTcp9100 = false,
                supportAutoSwitchInterface = false,
                supportInputDevice = false,
                supportDisplay = false,
                supportPortOpen = false,
                supportSpoolPrint = false,
                supportStarConfig = false,
                firmwareUpdateCapability = null
            ),
            StarPrinterModel.SM_S210i to PrinterProfile(
                StarPrinterEmulation.StarPRNT,
                "SM_S210i",
                firmwareNamePattern = Pair("^SM-S21[0-9]I.*", null),
                deviceModelPattern = null,
                exModelNamePattern = null,
                peripheralNamePattern = null,
                detectModelByExModelName = false,
                bluetoothDeviceNamePattern = null,
                productId = null,
                productNamePattern = null,
                legacyUsb = false,
                isGetStatusViaTcp9100 = false,
                supportAutoSwitchInterface = false,
                supportInputDevice = false,
                supportDisplay = false,
                supportPortOpen = false,
                supportSpoolPrint = false,
                supportStarConfig = false,
                firmwareUpdateCapability = null
            ),
            StarPrinterModel.SM_T300 to PrinterProfile(
                StarPrinterEmulation.StarPRNT,
                "SM_T300",
                firmwareNamePattern = Pair("^SM-T30[0-9]Ver.*", null),
                deviceModelPattern = null,
                exModelNamePattern = null,
                peripheralNamePattern = null,
                detectModelByExModelName = false,
                bluetoothDeviceNamePattern = null,
                productId = null,
                productNamePattern = null,
                legacyUsb = false,
                isGetStatusViaTcp9100 = false,
                supportAutoSwitchInterface = false,
                supportInputDevice = false,
                supportDisplay = false,
                supportPortOpen = false,
                supportSpoolPrint = false,
                supportStarConfig = false,
                firmwareUpdateCapability = null
            ),
            StarPrinterModel.SM_T300i to PrinterProfile(
                StarPrinterEmulation.StarPRNT,
                "SM_T300i",
                firmwareNamePattern = Pair("^SM-T30[0-9]I.*", null),
                deviceModelPattern = null,
                exModelNamePattern = null,
                peripheralNamePattern = null,
                detectModelByExModelName = false,
                bluetoothDeviceNamePattern = null,
                productId = null,
                productNamePattern = null,
                legacyUsb = false,
                isGetStatusViaTcp9100 = false,
                supportAutoSwitchInterface = false,
                supportInputDevice = false,
                supportDisplay = false,
                supportPortOpen = false,
                supportSpoolPrint = false,
                supportStarConfig = false,
                firmwareUpdateCapability = null
            ),
            StarPrinterModel.SM_T400i to PrinterProfile(
                StarPrinterEmulation.StarPRNT,
                "SM_T400i",
                firmwareNamePattern = Pair("^SM-T40[0-9]I.*", null),
                deviceModelPattern = null,
                exModelNamePattern = null,
                peripheralNamePattern = null,
                detectModelByExModelName = false,
                bluetoothDeviceNamePattern = null,
                productId = null,
                productNamePattern = null,
                legacyUsb = false,
                isGetStatusViaTcp9100 = false,
                supportAutoSwitchInterface = false,
                supportInputDevice = false,
                supportDisplay = false,
                supportPortOpen = false,
                supportSpoolPrint = false,
                supportStarConfig = false,
                firmwareUpdateCapability = null
            ),
            StarPrinterModel.SM_L200 to PrinterProfile(
                StarPrinterEmulation.StarPRNT,
                "SM_L200",
                firmwareNamePattern = Pair("^SM-L20[0-9].*", null),
                deviceModelPattern = null,
                exModelNamePattern = null,
                peripheralNamePattern = null,
                detectModelByExModelName = false,
                bluetoothDeviceNamePattern = Pair("^STAR L20[0-9]-.*", null),
                productId = null,
                productNamePattern = null,
                legacyUsb = false,
                isGetStatusViaTcp9100 = false,
                supportAutoSwitchInterface = false,
                supportInputDevice = false,
                supportDisplay = false,
                supportPortOpen = false,
                supportSpoolPrint = false,
                supportStarConfig = false,
                firmwareUpdateCapability = null
            ),
            StarPrinterModel.SM_L300 to PrinterProfile(
                StarPrinterEmulation.StarPRNT,
                "SM_L300",
                firmwareNamePattern = Pair("^SM-L30[0-9].*", null),
                deviceModelPattern = null,
                exModelNamePattern = null,
                peripheralNamePattern = null,
                detectModelByExModelName = false,
                bluetoothDeviceNamePattern = Pair("^STAR L30[0-9]-.*", null),
                productId = null,
                productNamePattern = null,
                legacyUsb = false,
                isGetStatusViaTcp9100 = false,
                supportAutoSwitchInterface = false,
                supportInputDevice = false,
                supportDisplay = false,
                supportPortOpen = false,
                supportSpoolPrint = false,
                supportStarConfig = false,
                firmwareUpdateCapability = null
            ),
            StarPrinterModel.SK1_2xx to PrinterProfile(
                StarPrinterEmulation.StarPRNT,
                "SK1_2XX",
                firmwareUpdateCapability = null,
                firmwareNamePattern = Pair("^SK1-2[0-9]{2}.*", null),
                deviceModelPattern = null,
                exModelNamePattern = null,
                peripheralNamePattern = null,
                detectModelByExModelName = false,
                bluetoothDeviceNamePattern = null,
                productId = 75,
                productNamePattern = Pair("^SK1-2[0-9]{2}.*", null),
                legacyUsb = false,
                isGetStatusViaTcp9100 = false,
                supportAutoSwitchInterface = false,
                supportInputDevice = false,
                supportDisplay = false,
                supportPortOpen = false,
                supportSpoolPrint = false,
                supportStarConfig = false,
            ),
            StarPrinterModel.SK1_3xx to PrinterProfile(
                StarPrinterEmulation.StarPRNT,
                "SK1_3XX",
                firmwareUpdateCapability = null,
                firmwareNamePattern = Pair("^SK1-3[0-9]{2}.*", null),
                deviceModelPattern = null,
                exModelNamePattern = null,
                peripheralNamePattern = null,
                detectModelByExModelName = false,
                bluetoothDeviceNamePattern = null,
                productId = 77,
                productNamePattern = Pair("^SK1-3[0-9]{2}.*", null),
                legacyUsb = false,
                isGetStatusViaTcp9100 = false,
                supportAutoSwitchInterface = false,
                supportInputDevice = false,
                supportDisplay = false,
                supportPortOpen = false,
                supportSpoolPrint = false,
                supportStarConfig = false,
            ),
        )

        /**
         * Product names from which no model is derived; a lookup by one of these names returns the unknown model.
         */
        private val excludedNames: List<String> = listOf(
            "Star TSP143",
            "Star TSP113",
            "Star TSP143GT",
            "Star TSP113GT",
        )

        /**
         * Detects the model from a device model string. Pass one returns the first entry whose
         * primary deviceModelPattern fits the whole string; pass two, reached only if none does,
         * returns the first fallback fit with isFallback set. Example: TSP143 (STR-001) fails
         * every primary pattern (TSP100IV wants IV, TSP100LAN wants STR_T), then in pass two skips
         * the SK fallback, which wants SK, and fits TSP100IV's fallback, giving TSP100IV as a
         * fallback result.
         */
        internal fun matchByDeviceModel(
            deviceModel: String?,
            specMap: Map<StarPrinterModel, PrinterProfile> = specs
        ): ModelDetectionInformation {
            // Starts as Unknown; each hit returns a copy with detectedModel set, so the other
            // fields keep the values given here and isFallback keeps its constructor default on
            // primary hits.
            var result = ModelDetectionInformation(StarPrinterModel.Unknown)

            // A null device model cannot be matched, so it yields Unknown without scanning the
            // table or building any regex.
            if (deviceModel == null) {
                return result
            }

            // The primary pass covers all entries before any fallback is tried, so a primary fit
            // in a later entry beats a fallback fit in an earlier one.
            for (entry in specMap) {
                // The safe call skips entries whose deviceModelPattern is null, such as
                // TSP100IIIBI or mPOP, so those models are never returned from this function.
                entry.value.deviceModelPattern?.let {
                    // String.matches needs the regex to cover the whole input, not just a prefix,
                    // so a pattern without a trailing .* must reach the very end of the string.
                    if (deviceModel.matches(Regex(it.first))) {
                        // The first matching entry in map order wins. TSP100IV_SK is listed before
                        // TSP100IV, so its pattern also requires "SK" in the device model.
                        return result.copy(
                            detectedModel = entry.key,
                        )
                    }
                }
            }

            // Fallback pass, reached only when no primary pattern fits any entry.
            for (entry in specMap) {
                // Safe calls on both the Pair and its second skip entries with no pattern or with
                // only a primary one; in the table only TSP100IV_SK, TSP100IV and BSC10II give a
                // device model fallback.
                entry.value.deviceModelPattern?.second?.let {
                    if (deviceModel.matches(Regex(it))) {
                        // isFallback records that only the looser second pattern fit, not the
                        // primary one.
                        return result.copy(
                            detectedModel = entry.key,
                            isFallback = true
                        )
                    }
                }
            }

            // Neither pass found a fit, so the Unknown value built at the start is returned
            // unchanged.
            return result
        }

        /**
         * Same two-pass scan as matchByDeviceModel, over exModelNamePattern. Only TSP100IV_SK and
         * TSP100IV define that pattern, so the result is one of these two or Unknown. Example:
         * TSP143IIIW fails both primary patterns, each of which wants IV right after the digits,
         * but fits TSP100IV's fallback ^TSP1[0-9]{2}.*, giving TSP100IV with isFallback set.
         */
        internal fun matchByExModelName(
            exModelName: String?,
            specMap: Map<StarPrinterModel, PrinterProfile> = specs
        ): ModelDetectionInformation {
            var result = ModelDetectionInformation(StarPrinterModel.Unknown)

            // A null ex model name yields Unknown before any regex is built.
            if (exModelName == null) {
                return result
            }

            // Entries with a null exModelNamePattern are passed over; since TSP100IV_SK comes
            // first, a name with SK somewhere after IV fits it before TSP100IV is tried.
            for (entry in specMap) {
                entry.value.exModelNamePattern?.let {
                    if (exModelName.matches(Regex(it.first))) {
                        // Returns at the first fit, so later entries are never tested once one
                        // matches.
                        return result.copy(
                            detectedModel = entry.key,
                        )
                    }
                }
            }

            // Fallback pass; the SK fallback is tried before the plain TSP100IV one, so a name
            // such as TSP143SK, which lacks IV, still maps to TSP100IV_SK as a fallback.
            for (entry in specMap) {
                entry.value.exModelNamePattern?.second?.let {
                    if (exModelName.matches(Regex(it))) {
                        return result.copy(
                            detectedModel = entry.key,
                            isFallback = true
                        )
                    }
                }
            }

            // No pattern fit in either pass; Unknown is returned.
            return result
        }

        /**
         * Detects the model from the firmware name. The parameter is non-null and every entry has
         * a firmwareNamePattern, so pass one tests each entry's primary regex. Example:
         * BSC10IIVer1.0 fits BSC10II's primary ^BSC[0-9]{2}IIVer.*, while BSC10Ver1.0 fails it,
         * fits no other primary, and in pass two fits the fallback ^BSC[0-9]{2}.*, giving BSC10II
         * with isFallback set.
         */
        internal fun matchByFirmwareName(
            firmwareName: String,
            specMap: Map<StarPrinterModel, PrinterProfile> = specs
        ): ModelDetectionInformation {
            // Unknown until a pattern fits; a hit keeps the other fields from this value.
            var result = ModelDetectionInformation(StarPrinterModel.Unknown)

            for (entry in specMap) {
                // Read without a safe call, because the Pair itself is never null here; only its
                // second element may be.
                if (firmwareName.matches(Regex(entry.value.firmwareNamePattern.first))) {
                    return result.copy(
                        detectedModel = entry.key,
                    )
                }
            }

            // Fallback pass; only TSP100IV_SK, TSP100IV and BSC10II give a second firmware
            // pattern, so only these three can come back with isFallback set.
            for (entry in specMap) {
                entry.value.firmwareNamePattern.second?.let {
                    if (firmwareName.matches(Regex(it))) {
                        return result.copy(
                            detectedModel = entry.key,
                            isFallback = true
                        )
                    }
                }
            }

            // Nothing fit in either pass; Unknown is returned.
            return result
        }

        /**
         * Detects the model from a peripheral name with the same two passes. Only TSP100IV_SK,
         * TSP100IV and mC_Label2 define peripheralNamePattern, and mC_Label2 has no fallback, so a
         * fallback result is always one of the two TSP100IV variants. Example: mC-Label2-X fails
         * both TSP patterns, fits ^mC-Label2.* in pass one and gives mC_Label2.
         */
        internal fun matchByPeripheralName(
            peripheralName: String,
            specMap: Map<StarPrinterModel, PrinterProfile> = specs
        ): ModelDetectionInformation {
            var result = ModelDetectionInformation(StarPrinterModel.Unknown)

            // The parameter is non-null, so unlike the device model and product name matchers
            // there is no early null return before the scan.
            for (entry in specMap) {
                entry.value.peripheralNamePattern?.let {
                    if (peripheralName.matches(Regex(it.first))) {
                        return result.copy(
                            detectedModel = entry.key,
                        )
                    }
                }
            }

            // Only the two TSP100IV entries carry a second peripheral pattern, and the SK entry is
            // checked first.
            for (entry in specMap) {
                entry.value.peripheralNamePattern?.second?.let {
                    if (peripheralName.matches(Regex(it))) {
                        return result.copy(
                            detectedModel = entry.key,
                            isFallback = true
                        )
                    }
                }
            }

            // No fit in either pass; Unknown is returned.
            return result
        }

        /**
         * Detects the model from a product name. After the null and excluded-name checks it runs
         * the same two passes over productNamePattern. Example: Star TSP143IIIU fails both IV
         * patterns and fits TSP100IIIU's primary ^Star TSP1[0-9]{2}IIIU; because that pattern has
         * no trailing .*, any text after IIIU fails it under matches(). Entries with no
         * productNamePattern, such as TSP100IIIW, are never returned here.
         */
        internal fun matchByProductName(
            productName: String?,
            specMap: Map<StarPrinterModel, PrinterProfile> = specs
        ): ModelDetectionInformation {
            // Unknown until a pattern fits; hits only replace detectedModel and, in the fallback
            // pass, isFallback.
            var result = ModelDetectionInformation(StarPrinterModel.Unknown)

            // A null product name yields Unknown without scanning the table.
            if (productName == null) {
                return result
            }

            // Exact, case-sensitive lookup that runs before both passes. Without it, Star TSP143
            // would fit no primary pattern and then fit TSP100IV's fallback ^Star TSP1[0-9]{2}.*,
            // being reported as a fallback TSP100IV; here it returns Unknown instead. A name that
            // differs at all, such as Star TSP143IV, is not excluded.
            if (excludedNames.contains(productName)) {
                return result
            }

            // Primary pass. BSC10II's primary ^BSC[0-9]{2}II$ fits only names ending right after
            // II, such as BSC10II; a longer name such as BSC10II-X falls through to the fallback
            // ^BSC[0-9]{2}.* in pass two.
            for (entry in specMap) {
                entry.value.productNamePattern?.let {
                    if (productName.matches(Regex(it.first))) {
                        return result.copy(
                            detectedModel = entry.key,
                        )
                    }
                }
            }

            // Fallback pass; only TSP100IV_SK, TSP100IV and BSC10II give a second product pattern,
            // checked in that order.
            for (entry in specMap) {
                entry.value.productNamePattern?.second?.let {
                    if (productName.matches(Regex(it))) {
                        return result.copy(
                            detectedModel = entry.key,
                            isFallback = true
                        )
                    }
                }
            }

            // No fit after the exclusion check and both passes; Unknown is returned.
            return result
        }

        /**
         * Detects the model from a Bluetooth device name with the same two passes over
         * bluetoothDeviceNamePattern. Matching is case-sensitive, so STAR L300-X fits SM_L300's
         * ^STAR L30[0-9]-.* but Star L300-X does not. The mC patterns need another hyphen after
         * the model part: mC-Print3-A1 fits ^mC-Print3.*-.*, while mC-Print3 alone fits nothing
         * and returns Unknown.
         */
        internal fun matchByBluetoothDeviceName(
            bluetoothDeviceName: String,
            specMap: Map<StarPrinterModel, PrinterProfile> = specs
        ): ModelDetectionInformation {
            // isBluetooth is set on the starting value and copy keeps it, so every result from
            // this function, Unknown included, has it set.
            var result = ModelDetectionInformation(StarPrinterModel.Unknown, isBluetooth = true)

            // mPOP's pattern .*mPOP.*-.* has no start anchor, so mPOP may appear anywhere before a
            // later hyphen, as in Star mPOP-01, which fits it in this pass.
            for (entry in specMap) {
                entry.value.bluetoothDeviceNamePattern?.let {
                    if (bluetoothDeviceName.matches(Regex(it.first))) {
                        return result.copy(
                            detectedModel = entry.key,
                        )
                    }
                }
            }

            // Fallback pass: only the two TSP100IV entries give a second Bluetooth pattern.
            // TSP100IV's ^TSP1[0-9]{2}[^-]+.* needs a non-hyphen character right after the digits,
            // so TSP143-01 fits neither pass and returns Unknown, while TSP143X fits it and
            // returns TSP100IV with isFallback set.
            for (entry in specMap) {
                entry.value.bluetoothDeviceNamePattern?.second?.let {
                    if (bluetoothDeviceName.matches(Regex(it))) {
                        return result.copy(
                            detectedModel = entry.key,
                            isFallback = true
                        )
                    }
                }
            }

            // No fit in either pass; Unknown is returned with isBluetooth still set.
            return result
        }
    }

}
