package com.starmicronics.stario10.starxpandcommand.printer

/**
 * Black mark detection before printing.
 */
class BlackMarkParameter(val enable: Boolean, val position: BlackMarkPosition)
