/*
 * SDK exception for unprintable conditions that can carry a printer status alongside its error
 * code.
 */
package com.starmicronics.stario10

class StarIO10UnprintableException : StarIO10Exception {
    constructor(message: String)
            : super(message)

    constructor(message: String, errorCode: StarIO10ErrorCode = StarIO10ErrorCode.None, status: StarPrinterStatus? = null)
            : this(message) {
        this.errorCode = errorCode
        this.status = status
    }

    /**
     * The exact two-parameter form that ExceptionThrower looks up by reflection.
     */
    constructor(message: String, errorCode: StarIO10ErrorCode)
            : this(message, errorCode, null)

    /**
     * Null unless the three-parameter constructor or library code assigns it.
     */
    var status: StarPrinterStatus? = null
        internal set
}
