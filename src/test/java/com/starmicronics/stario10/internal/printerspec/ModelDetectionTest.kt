/*
 * Runs model detection over the strings each source gives: discovery model strings through
 * detectByModelName and detectByExModelName, firmware names through detectModel, Bluetooth device
 * names, and USB product names. It then reads capabilities looked up by model. Each result carries
 * the model and, where it applies, isFallback or isBluetooth.
 */
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Model detection from the names each transport reports, through the lookups its callers use. */
class ModelDetectionTest {
    @Test
    fun discoveryModelStringDetectsModelAndEmulation() {
        val exact = detectByModelName(PrinterProfile.Companion, "MCP31C (STR-001)")
        assertEquals(StarPrinterModel.mC_Print3, exact.model)
        assertEquals(StarPrinterEmulation.StarPRNT, exact.model.emulationOf())
        assertFalse(exact.isFallback)

        // A loosely matched name still gives a model but sets isFallback, unlike the exact match
        // above.
        val loose = detectByModelName(PrinterProfile.Companion, "BSC10 (STR-001)")
        assertEquals(StarPrinterModel.BSC10II, loose.model)
        assertTrue(loose.isFallback)

        // The SK variant is listed first; a plain TSP100IV device model is not taken for it.
        assertEquals(StarPrinterModel.TSP100IV, detectByModelName(PrinterProfile.Companion, "TSP143IV (STR-001)").model)
        assertEquals(StarPrinterModel.TSP100IV_SK, detectByModelName(PrinterProfile.Companion, "TSP143IV SK (STR-001)").model)

        // An unknown device model falls back to the name detail, where the local overrides apply.
        val unknown = detectByModelName(PrinterProfile.Companion, "XYZ (STR-001)")
        assertTrue(unknown.model.isUnknownModel())
        assertEquals(StarPrinterModel.SK5_3x, detectByExModelName(PrinterProfile.Companion, "SK5-31").model)
    }

    @Test
    fun discoveryRequiresNameDetailOnlyForEmulationsWithExModelDetection() {
        // Only the TSP143IV string needs the name detail; the unknown string does not.
        assertTrue(PrinterProfile.findPrinterProfile("TSP143IV (STR-001)").emulation.isNameDetailRequired())
        assertFalse(PrinterProfile.findPrinterProfile("XYZ (STR-001)").emulation.isNameDetailRequired())
    }

    @Test
    fun firmwareNameDetectsModelInRegistryOrder() {
        assertEquals(StarPrinterModel.mC_Print3, PrinterProfile.detectModel("mC-Print3Ver5.1").model)
        assertEquals(StarPrinterModel.TSP100IV_SK, PrinterProfile.detectModel("TSP143IV SKVer1.0").model)
        assertEquals(StarPrinterModel.SM_S230i, PrinterProfile.detectModel("SM-S230IVer1.0").model)
        assertEquals(StarPrinterModel.Unknown, PrinterProfile.detectModel("XYZVer1.0").model)
    }

    @Test
    fun bluetoothDeviceNameDetectsModel() {
        val detected = PrinterProfile.detectModelDetectionInformation("mC-Print3-A1B2")
        assertEquals(StarPrinterModel.mC_Print3, detected.model)
        assertTrue(detected.isBluetooth)
        // A model prefix followed by a dash and a suffix is enough. isBluetooth stays true even
        // when no model matches.
        assertEquals(StarPrinterModel.TSP100IIIBI, PrinterProfile.detectModelDetectionInformation("TSP100-A1B2").model)

        val unknown = PrinterProfile.detectModelDetectionInformation("Headset")
        assertEquals(StarPrinterModel.Unknown, unknown.model)
        assertTrue(unknown.isBluetooth)
    }

    @Test
    fun usbProductNameDetectsModelExceptExcludedNames() {
        assertEquals(StarPrinterModel.TSP100IIIU, PrinterProfile.detectModelInformation("Star TSP143IIIU").model)
        // Star TSP143 without the IIIU suffix is not matched, and neither is Unknown Device.
        assertEquals(StarPrinterModel.Unknown, PrinterProfile.detectModelInformation("Star TSP143").model)
        assertEquals(StarPrinterModel.Unknown, PrinterProfile.detectModelInformation("Unknown Device").model)
    }

    @Test
    fun capabilitiesComeFromTheModelProfile() {
        assertTrue(StarPrinterModel.mC_Print3.isSupported)
        assertFalse(StarPrinterModel.Unknown.isSupported)
        assertTrue(supportsInputDevice(StarPrinterModel.mC_Print3))
        assertFalse(supportsInputDevice(StarPrinterModel.BSC10II))
        assertTrue(StarPrinterModel.mC_Label3.supportsSpoolPrint())
        assertFalse(StarPrinterModel.mC_Print3.supportsSpoolPrint())
        // getSpecFlags may return null, so the safe call makes a missing entry compare unequal to
        // true.
        assertEquals(true, getSpecFlags(StarPrinterModel.mC_Label3)?.isChunked)
    }
}
