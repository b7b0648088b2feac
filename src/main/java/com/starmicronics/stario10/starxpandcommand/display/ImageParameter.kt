package com.starmicronics.stario10.starxpandcommand.display

import android.graphics.Bitmap

/**
 * An image shown on the display, stretched to its 160x40 dots. It is turned to black and white by
 * error diffusion or, when effectDiffusion is false, by the gray level threshold (0-255).
 */
class ImageParameter(val image: Bitmap, val effectDiffusion: Boolean = true, val threshold: Int = 128)
