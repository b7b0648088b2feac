/*
 * SDK exception for server communication failures, which can also carry an error code.
 */
package com.starmicronics.stario10

class StarIO10ServerCommunicationException : StarIO10Exception {
    constructor(message: String)
            : super(message)

    constructor(message: String, errorCode: StarIO10ErrorCode)
            : this(message) {
        this.errorCode = errorCode
    }
}
