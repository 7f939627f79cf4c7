/*
 * Tests ActivityLayoutTracker's listener bookkeeping: adding the same consumer twice delivers
 * once, and removing then re-adding delivers again. The executor runs each task on a new thread
 * named "layout" and joins it. Each delivery is therefore recorded at once and tagged with that
 * thread's name.
 */
package app.layout

import android.app.Activity
import androidx.core.util.Consumer
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivityLayoutTrackerTest {

    @Test
    fun aListenerGetsTheWindowLayoutOnItsExecutorOnceUntilRemoved() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val tracker = ActivityLayoutTracker(WindowInfoTracker.getOrCreate(activity))
        val received = mutableListOf<String>()
        val consumer = Consumer<WindowLayoutInfo?> { received += "${Thread.currentThread().name}: $it" }
        val executor = Executor { task -> Thread(task, "layout").apply { start(); join() } }
        tracker.addListener(activity, executor, consumer)
        // Adding the same consumer again is ignored, so the layout arrives once.
        tracker.addListener(activity, executor, consumer)
        tracker.removeListener(consumer)
        tracker.addListener(activity, executor, consumer)
        tracker.removeListener(consumer)
        val layout = "layout: ${WindowLayoutInfo(emptyList())}"
        // There are two equal entries, one for each add that was not ignored, and each carries an
        // empty window layout.
        assertEquals(listOf(layout, layout), received)
    }
}
