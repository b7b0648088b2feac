package com.starmicronics.stario10.starxpandcommand.printer

/**
 * A logo registered in the printer, named by its key code.
 */
class LogoParameter(val keyCode: String)
