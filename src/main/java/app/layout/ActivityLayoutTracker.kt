package app.layout

import android.app.Activity
import androidx.core.util.Consumer
import app.flow.FlowConsumerRegistry
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.Flow

internal class ActivityLayoutTracker(
    private val tracker: LayoutInfoSource,
    private val registry: FlowConsumerRegistry,
): LayoutInfoSource {

    /**
     * Gives this tracker its own registry, so listeners are not shared with other trackers.
     */
    constructor(tracker: LayoutInfoSource) : this(tracker, FlowConsumerRegistry())

    override fun layoutInfo(activity: Activity): Flow<LayoutInfo?> {
        return tracker.layoutInfo(activity)
    }

    /**
     * Re-adding a consumer before removeListener is ignored, even with a different activity or
     * executor.
     */
    fun addListener(activity: Activity, executor: Executor, consumer: Consumer<LayoutInfo?>) {
        registry.collect(executor, consumer, tracker.layoutInfo(activity))
    }

    fun removeListener(consumer: Consumer<LayoutInfo?>) {
        registry.stop(consumer)
    }

}
