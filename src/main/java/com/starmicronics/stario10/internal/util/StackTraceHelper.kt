package com.starmicronics.stario10.internal.util

internal object StackTraceHelper {
    /**
     * Returns the first frame of the current stack that comes after the frames of the given class
     * (nested classes such as its companion count as that class), or null if the class is not on
     * the stack.
     */
    fun findElement(className: String): StackTraceElement? {
        val frames = Thread.currentThread().stackTrace
        // This is a prefix match, so any class whose name merely begins with className is also
        // treated as that class and skipped.
        val first = frames.indexOfFirst { it.className.startsWith(className) }
        if (first < 0) {
            return null
        }
        return frames.drop(first).firstOrNull { !it.className.startsWith(className) }
    }
}
