/*
 * Runs one coroutine per consumer, each collecting a flow into that consumer on the given
 * executor, and cancels it on stop. A lock guards the job map, so collect and stop can be called
 * from different threads.
 */
package app.flow

import androidx.core.util.Consumer
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

internal class FlowConsumerRegistry {
    private val lock = ReentrantLock()
    private val jobs = mutableMapOf<Consumer<*>, Job>()

    /**
     * If the consumer is already registered, the call does nothing. The new flow and executor are
     * ignored until stop is called.
     */
    fun <T > collect(executor: Executor, consumer: Consumer<T>, flow: Flow<T>) {
        lock.withLock {
            when (jobs[consumer]) {
                null -> {
                    val scope = CoroutineScope(executor.asCoroutineDispatcher())
                    jobs[consumer] = scope.launch {
                        flow.collect(ConsumerCollector(consumer))
                    }
                }
            }
        }
    }

    /**
     * If the consumer was never registered, stop does nothing.
     */
    fun stop(consumer: Consumer<*>) {
        lock.withLock {
            val job = jobs[consumer]
            if (job != null) {
                job.cancel()
            }
            jobs.remove(consumer)
        }
    }

}
