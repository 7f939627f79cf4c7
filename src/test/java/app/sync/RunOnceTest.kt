/*
 * Tests RunOnce: callers racing each other run performAction once, a throwing action leaves it
 * open to run again, and awaitCompletion returns only after a run finishes. Counting delays each
 * run by 10 ms so callers overlap, and it throws on its first `failures` runs.
 */
package app.sync

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RunOnceTest {

    private class Counting(private val failures: Int = 0) : RunOnce() {
        val runs = AtomicInteger()
        override suspend fun performAction() {
            delay(10)
            // The run is counted before the throw, so failed attempts count too. With failures =
            // 1, run 1 throws and run 2 succeeds, giving 2.
            if (runs.incrementAndGet() <= failures) throw IllegalStateException("failed")
        }
    }

    @Test
    fun racingCallersRunTheActionOnce() = runBlocking(Dispatchers.Default) {
        val once = Counting()
        (1..20).map { async { once.runIfNeeded() } }.awaitAll()
        once.runIfNeeded()
        assertEquals(1, once.runs.get())
    }

    @Test
    fun aThrowLeavesItOpenForALaterRetry() = runBlocking {
        val once = Counting(failures = 1)
        // The inner runBlocking lets the suspend call run inside assertThrows' plain lambda.
        assertThrows(IllegalStateException::class.java) { runBlocking { once.runIfNeeded() } }
        // A failed run does not complete the completion signal.
        assertFalse(once.completion.isCompleted)
        once.runIfNeeded()
        assertEquals(2, once.runs.get())
        assertTrue(once.completion.isCompleted)
    }

    @Test
    fun awaitCompletionReturnsAfterTheAction() = runBlocking(Dispatchers.Default) {
        val once = Counting()
        // The waiter starts before any run, and withTimeout fails the test instead of hanging if
        // awaitCompletion never returns.
        val waiter = async { once.awaitCompletion(); once.runs.get() }
        launch { once.runIfNeeded() }
        assertEquals(1, withTimeout(5000) { waiter.await() })
    }
}
