package com.starmicronics.stario10.starxpandcommand.printer

/**
 * Holds the printout until it is cut.
 */
class HoldPrintParameter(val enable: Boolean)
