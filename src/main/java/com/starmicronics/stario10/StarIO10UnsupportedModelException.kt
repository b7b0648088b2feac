/*
 * StarIO10Exception subclass; the constructor taking an error code builds from the message, then
 * stores errorCode.
 */
package com.starmicronics.stario10

class StarIO10UnsupportedModelException : StarIO10Exception {
    constructor(message: String)
            : super(message)

    constructor(message: String, errorCode: StarIO10ErrorCode)
            : this(message) {
        this.errorCode = errorCode
    }
}
