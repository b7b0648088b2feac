package com.starmicronics.stario10.starxpandcommand.printer

import android.graphics.Bitmap

/**
 * An image in a page-mode area at (x, y) in mm, printed at the given width in dots; threshold and
 * effectDiffusion work as in [ImageParameter].
 */
class PageModeImageParameter(
    val image: Bitmap,
    val x: Double,
    val y: Double,
    val width: Int,
    val threshold: Int = 128,
    val effectDiffusion: Boolean = true
)
