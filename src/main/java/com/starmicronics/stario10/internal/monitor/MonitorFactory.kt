/*
 * Builds one StatusMonitor per delegate kind, or returns null when there is no delegate, so
 * DeviceMonitor leaves that kind out. Input-device and display monitors also need the model to
 * pass supportsInputDevice or supportsDisplay. Every call returns a new instance, so no monitor
 * state carries over when DeviceMonitor rebuilds.
 */
package com.starmicronics.stario10.internal.monitor

import com.starmicronics.stario10.DisplayDelegate
import com.starmicronics.stario10.DrawerDelegate
import com.starmicronics.stario10.InputDeviceDelegate
import com.starmicronics.stario10.PrinterDelegate
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.printerspec.supportsDisplay
import com.starmicronics.stario10.internal.printerspec.supportsInputDevice

internal class MonitorFactory {
    companion object {
        fun createPrinterMonitor(printerDelegate: PrinterDelegate?): StatusMonitor? {
            if (printerDelegate == null) {
                return null
            }
            return PrinterStatusMonitor(printerDelegate)
        }

        fun createDrawerMonitor(drawerDelegate: DrawerDelegate?): StatusMonitor? {
            if (drawerDelegate == null) {
                return null
            }
            return DrawerMonitor(drawerDelegate)
        }

        fun createInputDeviceMonitor(
            inputDeviceDelegate: InputDeviceDelegate?,
            model: StarPrinterModel,
        ): StatusMonitor? {
            // Returns null both for a missing delegate and for a model that lacks input-device
            // support.
            if (inputDeviceDelegate == null ||
                !supportsInputDevice(model)) {
                return null
            }
            return InputDeviceMonitor(inputDeviceDelegate)
        }

        fun createDisplayMonitor(
            displayDelegate: DisplayDelegate?,
            model: StarPrinterModel,
        ): StatusMonitor? {
            if (displayDelegate == null ||
                !supportsDisplay(model)) {
                return null
            }
            return DisplayMonitor(displayDelegate)
        }
    }
}
