package com.starmicronics.stario10.internal.util

/**
 * Cancellation flag shared between a running task and whoever stops it. A deadline set by
 * cancelAfter counts as cancelled once it has passed.
 */
internal class CancellationToken {
    @Volatile
    private var cancelled = false

    @Volatile
    private var deadline = Long.MAX_VALUE

    fun cancel() {
        cancelled = true
    }

    /**
     * Cancels once the given number of milliseconds has passed from now.
     */
    fun cancelAfter(milliseconds: Int) {
        // A zero or negative value makes the token count as cancelled at once. A later call
        // replaces the earlier deadline.
        deadline = System.currentTimeMillis() + milliseconds
    }

    fun isCancelled(): Boolean = cancelled || System.currentTimeMillis() >= deadline

    /**
     * Same as isCancelled().
     */
    val isCancelled: Boolean
        /**
         * JvmName keeps this getter from clashing with the isCancelled() function on the JVM.
         */
        @JvmName("getCancelled") get() = isCancelled()
}
