package com.starmicronics.stario10.internal.util

/**
 * Uses wall-clock time, so changing the system clock skews elapsed values.
 */
internal class StopWatch {
    private var startTime: Long = -1
    private var stopTime: Long = -1
    private var running = false

    private fun startClock() {
        startTime = System.currentTimeMillis()
        stopTime = -1
        running = true
    }

    private fun pauseClock() {
        stopTime = System.currentTimeMillis()
        running = false
    }

    /**
     * Get elapsed time in milliseconds, it is the time between starting the clock and last time
     */
    @Synchronized
    fun getElapsedMillis(): Long {
        // A watch that has never started, or has been reset, reports zero elapsed time.
        if (startTime < 0) {
            return 0
        }

        // While running, elapsed time counts up to now; once paused, it is frozen at the stop
        // time.
        val endTime = if (stopTime < 0) System.currentTimeMillis() else stopTime

        return endTime - startTime
    }

    /**
     * Same as getElapsedMillis().
     */
    val elapsedMillis: Long
        @JvmName("elapsedMillisValue") get() = getElapsedMillis()

    /**
     * Same as getElapsedMillis().
     */
    fun elapsedMillis(): Long = getElapsedMillis()

    /**
     * Same as getElapsedMillis().
     */
    fun getElapsed(): Long = getElapsedMillis()

    /**
     * Reset the stop watch
     */
    @Synchronized
    fun reset() {
        pauseClock()
        startTime = -1
    }

    /**
     * Start the watch anew
     */
    @Synchronized
    fun restart() {
        startClock()
    }

    @Synchronized
    fun startIfStopped() {
        // A watch that is already running keeps its original start time.
        if (running) {
            return
        }
        startClock()
    }

    @Synchronized
    fun pauseIfRunning() {
        if (!running) {
            return
        }
        pauseClock()
    }
}
