package com.starmicronics.stario10.starxpandcommand.printer

import android.graphics.Bitmap

/**
 * An image printed at the given width in dots. It is turned to black and white by error
 * diffusion (the default) or, when effectDiffusion is false, by the gray level threshold (0-255;
 * darker pixels print black).
 */
class ImageParameter(val image: Bitmap, val width: Int) {
    /**
     * Read only when effectDiffusion is false. The default of 128 splits 0-255 in half.
     */
    var threshold: Int = 128
        private set
    var effectDiffusion: Boolean = true
        private set

    /**
     * Returns this so that calls can be chained.
     */
    fun setThreshold(threshold: Int): ImageParameter = apply { this.threshold = threshold }

    fun setEffectDiffusion(effectDiffusion: Boolean): ImageParameter = apply { this.effectDiffusion = effectDiffusion }
}
