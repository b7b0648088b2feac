package com.starmicronics.stario10.internal.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs runAsync in the background with a fresh cancellation token on each start; stop cancels
 * that token and the task ends when runAsync returns.
 */
internal abstract class CancellableTask {
    /**
     * Time limit of a run in milliseconds, after which the token is cancelled; 0 runs until stop.
     */
    protected var timeLimit: Int = 0

    /**
     * Every run launches on Dispatchers.Default, so runAsync never runs on the thread that called
     * start.
     */
    protected val scope = CoroutineScope(Dispatchers.Default)

    private var job: Job? = null

    private var cancellationToken = CancellationToken()

    /**
     * Runs on the caller's thread before each run is launched.
     */
    open fun prepare() {}

    /**
     * The work of one run; it should return once the token is cancelled.
     */
    open suspend fun runAsync(cancellationToken: CancellationToken) = runPollingLoop(cancellationToken)

    /**
     * Same as runAsync, for tasks that poll until cancelled.
     */
    open suspend fun runPollingLoop(cancellationToken: CancellationToken) {}

    @Synchronized
    fun start() {
        prepare()
        // Each run gets its own token. A stop for an earlier run never cancels a later one, and
        // timeLimit counts from this start.
        val token = CancellationToken()
        if (timeLimit > 0) {
            token.cancelAfter(timeLimit)
        }
        cancellationToken = token
        // The run captures token, not the field, so a later start replaces the field while this
        // run keeps checking its own token.
        job = scope.launch { runAsync(token) }
    }

    @Synchronized
    fun stop() {
        // Only flags the token. The coroutine job is not cancelled, so isRunning stays true until
        // runAsync returns.
        cancellationToken.cancel()
    }

    /**
     * True while the background run has not returned, even after stop.
     */
    fun isRunning(): Boolean = job?.isActive == true

    /**
     * True while the background run has not returned and has not been cancelled.
     */
    fun isActive(): Boolean = isRunning() && !cancellationToken.isCancelled()
}
