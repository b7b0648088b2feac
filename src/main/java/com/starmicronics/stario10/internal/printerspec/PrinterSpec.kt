/*
 * Lists the known printer variants, each tying a StarPrinterModel to the MountedInterfaces that
 * set the variant apart and to a display name. Several variants share one model. findPrinterSpec
 * uses the model alone when it is unique among the entries; otherwise it needs a non-default
 * MountedInterfaces equal to an entry's, and in every other case it returns UNKNOWN. Declaration
 * order matters, because lookups scan values() and take the first match.
 */
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.commandparser.MountedInterfaces

/**
 * mountedInterfaces defaults to MountedInterfaces(), though every entry below passes one
 * explicitly. It is compared with ==, so two entries of one model must differ in it to be told
 * apart.
 */
internal enum class PrinterSpec(
    val printerModel: StarPrinterModel,
    val mountedInterfaces: MountedInterfaces = MountedInterfaces(),
) {
    /**
     * Fallback returned whenever lookup fails. It is also the only entry with
     * StarPrinterModel.Unknown, so looking up that model yields UNKNOWN through the single-match
     * path.
     */
    UNKNOWN(
        StarPrinterModel.Unknown,
        MountedInterfaces(),
    ) {
        override val displayName: String
            get() = "Unknown"
    },
    /**
     * mC_Label2 has two entries, so resolving to this one needs interfaces equal to these; it
     * differs from MCL21CI by isWiFiBT and paperTag.
     */
    MCL21CWBI(
        StarPrinterModel.mC_Label2,
        MountedInterfaces(
            isEthernet = true,
            isPoE = true,
            isWiFi = true,
            isWiFiBT = true,
            paperCutter = true,
            paperTag = true,
        ),
    ) {
        override val displayName: String
            get() = "MCL21CWBI"
    },
    MCL21CI(
        StarPrinterModel.mC_Label2,
        MountedInterfaces(
            isEthernet = true,
            isPoE = true,
            isWiFi = true,
            paperCutter = true,
        ),
    ) {
        override val displayName: String
            get() = "MCL21CI"
    },
    MCL32CBI(
        StarPrinterModel.mC_Label3,
        MountedInterfaces(
            isEthernet = true,
            isPoE = true,
            isWiFi = true,
            isWiFiBT = true,
            paperCutter = true,
        ),
    ) {
        override val displayName: String
            get() = "MCL32CBI"
    },
    MCL32CI(
        StarPrinterModel.mC_Label3,
        MountedInterfaces(
            isEthernet = true,
            isPoE = true,
            isWiFi = true,
            paperCutter = true,
        ),
    ) {
        override val displayName: String
            get() = "MCL32CI"
    },
    /**
     * mC_Print3 has seven entries (MCP31LB through MCP30), so none of them is chosen from the
     * model alone.
     */
    MCP31LB(
        StarPrinterModel.mC_Print3,
        MountedInterfaces(
            isUsb = true,
            isBluetooth = true,
            isWiFiBT = true,
            paperCutter = true,
        ),
    ) {
        override val displayName: String
            get() = "MCP31LB"
    },
    MCP31L(
        StarPrinterModel.mC_Print3,
        MountedInterfaces(
            isUsb = true,
            isBluetooth = true,
            paperCutter = true,
        ),
    ) {
        override val displayName: String
            get() = "MCP31L"
    },
    /**
     * isDarkModel is the only flag that separates MCP31CB from MCP31C.
     */
    MCP31CB(
        StarPrinterModel.mC_Print3,
        MountedInterfaces(
            isEthernet = true,
            isDarkModel = true,
            paperCutter = true,
        ),
    ) {
        override val displayName: String
            get() = "MCP31CB"
    },
    MCP31C(
        StarPrinterModel.mC_Print3,
        MountedInterfaces(
            isEthernet = true,
            paperCutter = true,
        ),
    ) {
        override val displayName: String
            get() = "MCP31C"
    },
    MCP31CBI(
        StarPrinterModel.mC_Print3,
        MountedInterfaces(
            isEthernet = true,
            isPoE = true,
            isWiFi = true,
            isWiFiBT = true,
            paperCutter = true,
        ),
    ) {
        override val displayName: String
            get() = "MCP31CBI"
    },
    MCP31CI(
        StarPrinterModel.mC_Print3,
        MountedInterfaces(
            isEthernet = true,
            isPoE = true,
            isWiFi = true,
            paperCutter = true,
        ),
    ) {
        override val displayName: String
            get() = "MCP31CI"
    },
    MCP30(
        StarPrinterModel.mC_Print3,
        MountedInterfaces(
            isUsb = true,
            paperCutter = true,
        ),
    ) {
        override val displayName: String
            get() = "MCP30"
    },
    MCP21LB(
        StarPrinterModel.mC_Print2,
        MountedInterfaces(
            isUsb = true,
            isBluetooth = true,
            isWiFiBT = true,
            paperCutter = true,
        ),
    ) {
        override val displayName: String
            get() = "MCP21LB"
    },
    MCP20B(
        StarPrinterModel.mC_Print2,
        MountedInterfaces(
            isUsb = true,
            isWiFiBT = true,
            paperCutter = true,
        ),
    ) {
        override val displayName: String
            get() = "MCP20B"
    },
    MCP20(
        StarPrinterModel.mC_Print2,
        MountedInterfaces(
            isUsb = true,
            paperCutter = true,
        ),
    ) {
        override val displayName: String
            get() = "MCP20"
    },
    /**
     * The three mPOP entries set no paperCutter and differ from each other by isWiFiBT, isPoE and
     * isWiFi.
     */
    POP10(
        StarPrinterModel.mPOP,
        MountedInterfaces(
            isUsb = true,
            isWiFiBT = true,
        ),
    ) {
        override val displayName: String
            get() = "POP10"
    },
    POP10CI(
        StarPrinterModel.mPOP,
        MountedInterfaces(
            isUsb = true,
            isPoE = true,
        ),
    ) {
        override val displayName: String
            get() = "POP10CI"
    },
    POP10CBI(
        StarPrinterModel.mPOP,
        MountedInterfaces(
            isUsb = true,
            isPoE = true,
            isWiFi = true,
            isWiFiBT = true,
        ),
    ) {
        override val displayName: String
            get() = "POP10CBI"
    },
    /**
     * Same interfaces as TSP143IV_UE_SK; the two are told apart only by their model, TSP100IV
     * versus TSP100IV_SK.
     */
    TSP143IV_UE(
        StarPrinterModel.TSP100IV,
        MountedInterfaces(
            isBluetoothLE = true,
            isEthernet = true,
            paperCutter = true,
        ),
    ) {
        override val displayName: String
            get() = "TSP143IV-UE"
    },
    TSP143IV_UE_SK(
        StarPrinterModel.TSP100IV_SK,
        MountedInterfaces(
            isBluetoothLE = true,
            isEthernet = true,
            paperCutter = true,
        ),
    ) {
        override val displayName: String
            get() = "TSP143IV-UE SK"
    },
    TSP143IV_UEWB(
        StarPrinterModel.TSP100IV,
        MountedInterfaces(
            isBluetoothLE = true,
            isEthernet = true,
            isWiFiBT = true,
            paperCutter = true,
            paperTag = true,
        ),
    ) {
        override val displayName: String
            get() = "TSP143IV-UEWB"
    },
    TSP143IV_UEWB_SK(
        StarPrinterModel.TSP100IV_SK,
        MountedInterfaces(
            isBluetoothLE = true,
            isEthernet = true,
            isWiFiBT = true,
            paperCutter = true,
            paperTag = true,
        ),
    ) {
        override val displayName: String
            get() = "TSP143IV-UEWB SK"
    },
    /**
     * Only entry for TSP100IIILAN, so findPrinterSpec returns it for that model whatever
     * interfaces are passed. The same holds for TSP143IIIW, TSP143IIIBI, TSP143IIIU and
     * TSP143IIUPLUS.
     */
    TSP143IIILAN(
        StarPrinterModel.TSP100IIILAN,
        MountedInterfaces(
            paperCutter = true,
        ),
    ) {
        override val displayName: String
            get() = "TSP143IIILAN"
    },
    TSP143IIIW(
        StarPrinterModel.TSP100IIIW,
        MountedInterfaces(
            paperTag = true,
        ),
    ) {
        override val displayName: String
            get() = "TSP143IIIW"
    },
    TSP143IIIBI(
        StarPrinterModel.TSP100IIIBI,
        MountedInterfaces(
            isWiFiBT = true,
        ),
    ) {
        override val displayName: String
            get() = "TSP143IIIBI"
    },
    TSP143IIIU(
        StarPrinterModel.TSP100IIIU,
        MountedInterfaces(
            isUsb = true,
            isBluetooth = true,
        ),
    ) {
        override val displayName: String
            get() = "TSP143IIIU"
    },
    TSP143IIUPLUS(
        StarPrinterModel.TSP100IIU_Plus,
        MountedInterfaces(
            isUsb = true,
        ),
    ) {
        override val displayName: String
            get() = "TSP143IIU+"
    },
    /**
     * BSC10II has two entries; this one differs from BSC10II_U by isBluetoothLE and paperCutter.
     */
    BSC10II_UE(
        StarPrinterModel.BSC10II,
        MountedInterfaces(
            isBluetoothLE = true,
            isEthernet = true,
            paperCutter = true,
        ),
    ) {
        override val displayName: String
            get() = "BSC10II-UE"
    },
    BSC10II_U(
        StarPrinterModel.BSC10II,
        MountedInterfaces(
            isEthernet = true,
        ),
    ) {
        override val displayName: String
            get() = "BSC10II-U"
    },
    /**
     * The semicolon closes the constant list and is required before the members that follow.
     */
    ;

    /**
     * Abstract, so every constant must override it. The text can differ from the constant name:
     * TSP143IV_UE_SK shows "TSP143IV-UE SK" and TSP143IIUPLUS shows "TSP143IIU+".
     */
    abstract val displayName: String

    companion object PrinterSpecLookup {
        /**
         * Example: TSP100IIILAN counts one entry and returns TSP143IIILAN at once. mC_Print3
         * counts seven; given a non-default MountedInterfaces equal to MCP31C's (isEthernet,
         * paperCutter), it returns MCP31C, and with default interfaces it returns UNKNOWN. A model
         * with no entry counts zero and also ends in UNKNOWN.
         */
        fun findPrinterSpec(printerModel: StarPrinterModel, mountedInterfaces: MountedInterfaces): PrinterSpec {
            // MountedInterfaces が Unknown の場合に対応するため、他の候補がある場合はUNKNOWNとする
            val modelMatchingCount = values().count { it.printerModel == printerModel }
            if (modelMatchingCount == 1) {
                // With exactly one match, find returns that entry, so the interfaces argument is
                // ignored.
                return values().find { it.printerModel == printerModel } ?: UNKNOWN
            }

            // Only a non-default value is compared; otherwise a model with several entries cannot
            // be narrowed and yields UNKNOWN.
            if (mountedInterfaces.isNonDefault) {
                // Both model and interfaces must match. find takes the first such entry in
                // declaration order, and no match gives UNKNOWN.
                return values().find { it.printerModel == printerModel && it.mountedInterfaces == mountedInterfaces } ?: UNKNOWN
            }

            return UNKNOWN
        }

        /**
         * Delegates unchanged to findPrinterSpec, so the two return the same result for the same
         * arguments.
         */
        fun resolve(printerModel: StarPrinterModel, mountedInterfaces: MountedInterfaces): PrinterSpec =
            findPrinterSpec(printerModel, mountedInterfaces)
    }
}
