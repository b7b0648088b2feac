/*
 * Runs one of several parallel attempts to open a LAN raw port, and each shared list these
 * attempts use has its own lock. A successful open is added to the shared port list. StarIO10
 * failures go to the shared error list and other exceptions are dropped. The caller's job is
 * completed on every path.
 */
package com.starmicronics.stario10

import android.content.Context
import com.starmicronics.stario10.internal.PortManager
import com.starmicronics.stario10.internal.rawport.RawPort
import java.util.ArrayList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job

internal fun openRawPortParallel(
    identifier: String,
    port: Int,
    context: Context,
    rawPortsLock: ReentrantLock,
    rawPorts: ArrayList<RawPort>,
    jobLock: ReentrantLock,
    jobs: ArrayList<Job>,
    errorsLock: ReentrantLock,
    errors: ArrayList<StarIO10Exception>,
    job: CompletableJob
) {
    try {
        val rawPort = PortManager.openPort(InterfaceType.Lan, identifier, port, context)

        rawPortsLock.withLock {
            rawPorts.add(rawPort)
        }

        // A successful open cancels every other job in the shared list and leaves this one
        // running.
        jobLock.withLock {
            jobs.forEach {
                if (it != job) {
                    it.cancel()
                }
            }
        }
    } catch (e: StarIO10Exception) {
        errorsLock.withLock {
            errors.add(e)
        }
    } catch (e: Exception) {
        // other failures are ignored
    } finally {
        // Completion is done under jobLock, the same lock that is held while other jobs are
        // cancelled.
        jobLock.withLock {
            job.complete()
        }
    }
}
