/*
 * Base SDK exception that carries a StarIO10ErrorCode, which stays None unless set by the
 * two-argument constructor or by library code; toString appends it.
 */
package com.starmicronics.stario10

open class StarIO10Exception constructor(message: String)
    : Exception(message) {
    constructor(message: String, errorCode: StarIO10ErrorCode): this(message) {
        this.errorCode = errorCode
    }

    var errorCode = StarIO10ErrorCode.None
        internal set

    override fun toString(): String {
        return "${super.toString()} errorCode: $errorCode"
    }
}
