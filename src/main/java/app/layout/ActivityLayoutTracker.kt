/*
 * Wraps a WindowInfoTracker so callers can follow an activity's layout changes through a Consumer
 * and an Executor. windowLayoutInfo passes straight through. addListener hands the flow to the
 * registry, and removeListener cancels that collection.
 */
package app.layout

import android.app.Activity
import androidx.core.util.Consumer
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import app.flow.FlowConsumerRegistry
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.Flow

internal class ActivityLayoutTracker(
    private val tracker: WindowInfoTracker,
    private val registry: FlowConsumerRegistry,
): WindowInfoTracker {

    /**
     * This constructor gives each tracker its own registry.
     */
    constructor(tracker: WindowInfoTracker) : this(tracker, FlowConsumerRegistry())

    override fun windowLayoutInfo(activity: Activity): Flow<WindowLayoutInfo> {
        return tracker.windowLayoutInfo(activity)
    }

    /**
     * A consumer that was already added is ignored, even for another activity, until it is
     * removed.
     */
    fun addListener(activity: Activity, executor: Executor, consumer: Consumer<WindowLayoutInfo?>) {
        registry.collect(executor, consumer, tracker.windowLayoutInfo(activity))
    }

    fun removeListener(consumer: Consumer<WindowLayoutInfo?>) {
        registry.stop(consumer)
    }

}
