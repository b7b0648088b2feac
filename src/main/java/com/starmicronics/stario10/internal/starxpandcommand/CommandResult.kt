/*
 * Holds a command and error ids; errorTypeId -1 marks success.
 */
package com.starmicronics.stario10.internal.starxpandcommand

internal class CommandResult(val command: String, val errorTypeId: Int, val errorCode: Int, val errorMessageId: Int)
