/*
 * Runs performAction at most once successfully among concurrent callers and lets others suspend in
 * awaitCompletion until that run ends.
 */
package app.sync

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

abstract class RunOnce {
    val mutex = Mutex()
    val completion = CompletableDeferred<Unit>()

    suspend fun awaitCompletion() = completion.await()

    abstract suspend fun performAction()

    suspend fun runIfNeeded() {
        if (completion.isCompleted) return

        mutex.withLock {
            if (!completion.isCompleted) {
                // If this throws, completion stays open, so a later call retries.
                performAction()
                completion.complete(Unit)
            }
        }
    }
}
