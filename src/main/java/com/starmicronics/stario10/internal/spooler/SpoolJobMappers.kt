/*
 * Turns numeric codes for a spool job into the SDK's received-interface and job-state enums. The
 * Byte overloads widen to Int and delegate, so each enum has one shared table. Codes without a
 * mapping fall back to Unknown instead of failing.
 */
package com.starmicronics.stario10.internal.spooler

import com.starmicronics.stario10.SpoolJobReceivedInterface
import com.starmicronics.stario10.SpoolJobState

internal class SpoolJobMappers {

    companion object Mapper {
        /**
         * Byte.toInt() keeps the sign, so a byte of 0xFF becomes -1 and maps to Unknown.
         */
        fun toReceivedInterface(value: Byte): SpoolJobReceivedInterface = toReceivedInterface(value.toInt())

        fun toJobState(value: Byte): SpoolJobState = toJobState(value.toInt())

        /**
         * Codes 5 to 9 have no entry and give Unknown, as do negative codes and codes above 12.
         * For example, 10 gives CloudPRNT.
         */
        fun toReceivedInterface(value: Int): SpoolJobReceivedInterface {
            return when (value) {
                0 -> {
                    SpoolJobReceivedInterface.UsbPrinterClass
                }
                1 -> {
                    SpoolJobReceivedInterface.UsbAOA
                }
                2 -> {
                    SpoolJobReceivedInterface.UsbiAP
                }
                3 -> {
                    SpoolJobReceivedInterface.Bluetooth
                }
                4 -> {
                    SpoolJobReceivedInterface.Lan
                }
                10 -> {
                    SpoolJobReceivedInterface.CloudPRNT
                }
                11 -> {
                    SpoolJobReceivedInterface.WebPRNT
                }
                12 -> {
                    SpoolJobReceivedInterface.SMCS
                }
                else -> {
                    SpoolJobReceivedInterface.Unknown
                }
            }
        }

        /**
         * Code 0 and any code outside 1–9 both give Unknown, so the result cannot tell an explicit
         * unknown state from an unrecognised code.
         */
        fun toJobState(value: Int): SpoolJobState {
            return when (value) {
                0 -> {
                    SpoolJobState.Unknown
                }
                1 -> {
                    SpoolJobState.Accepted
                }
                2 -> {
                    SpoolJobState.PrintFailedByTimeoutBeforePrinting
                }
                3 -> {
                    SpoolJobState.Printing
                }
                4 -> {
                    SpoolJobState.WaitingPaperTaken
                }
                5 -> {
                    SpoolJobState.WaitingPrinterReady
                }
                6 -> {
                    SpoolJobState.PrintSucceeded
                }
                7 -> {
                    SpoolJobState.PrintFailedByPrinterError
                }
                8 -> {
                    SpoolJobState.PrintFailedByTimeout
                }
                9 -> {
                    SpoolJobState.PrintFailedByPowerOff
                }
                else -> {
                    SpoolJobState.Unknown
                }
            }
        }
    }
}
