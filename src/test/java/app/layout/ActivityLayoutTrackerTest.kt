package app.layout

import android.app.Activity
import androidx.core.util.Consumer
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.Flow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivityLayoutTrackerTest {

    @Test
    fun aListenerGetsEachLayoutOnceUntilRemoved() {
        val layouts = MutableSharedFlow<LayoutInfo?>(replay = 1)
        val tracker = ActivityLayoutTracker(object : LayoutInfoSource {
            override fun layoutInfo(activity: Activity): Flow<LayoutInfo?> = layouts
        })
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val received = mutableListOf<LayoutInfo?>()
        val consumer = Consumer<LayoutInfo?> { received += it }
        val direct = Executor { it.run() }
        tracker.addListener(activity, direct, consumer)
        // Adding the same consumer again is ignored, so each layout arrives once.
        tracker.addListener(activity, direct, consumer)
        val first = LayoutInfo()
        layouts.tryEmit(first)
        tracker.removeListener(consumer)
        layouts.tryEmit(LayoutInfo())
        assertEquals(listOf(first), received)
    }
}
