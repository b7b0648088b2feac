package com.starmicronics.stario10.starxpandcommand.printer

/**
 * Label paper mode.
 */
class LabelParameter(val enable: Boolean)
