/*
 * Holds one BaseMagnification for text, Standard until set, with a setter that returns this.
 */
package com.starmicronics.stario10.starxpandcommand.printer

class BaseMagnificationParameter {
    private var text: BaseMagnification = BaseMagnification.Standard

    fun getText(): BaseMagnification = text

    fun setText(text: BaseMagnification): BaseMagnificationParameter {
        this.text = text
        return this
    }
}
