/*
 * Adapts a Consumer into a FlowCollector by passing each emitted value to accept.
 */
package app.flow

import androidx.core.util.Consumer
import kotlinx.coroutines.flow.FlowCollector

internal class ConsumerCollector<T>(private val consumer: Consumer<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        consumer.accept(value)
    }
}
