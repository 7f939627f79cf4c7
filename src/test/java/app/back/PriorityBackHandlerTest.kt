/*
 * Robolectric tests for PriorityBackHandler and the view back-handler tag. The first test covers
 * four things: repeated enables register with the window only once, at overlay priority; repeated
 * disables unregister once; the registered callback passes each back stage to the current owner.
 * The second test checks that setBackHandler stores an owner under the view tag and that null
 * clears it.
 */
package app.back

import android.app.Activity
import android.view.View
import android.window.BackEvent
import android.window.OnBackAnimationCallback
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import android.window.WindowOnBackInvokedDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowApplication

/**
 * Robolectric supplies a real Activity, window and back dispatcher.
 */
@RunWith(RobolectricTestRunner::class)
class PriorityBackHandlerTest {

    @Test
    fun itRegistersOnceWithTheWindowAtOverlayPriorityAndHandsEachStageToItsOwner() {
        // The shadow application must allow OnBackInvokedCallback, or the window dispatcher will
        // not take callbacks.
        ShadowApplication.setEnableOnBackInvokedCallback(true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The cast to the window's own dispatcher lets the test inspect its registered callbacks.
        val window = activity.window.decorView.viewRootImpl.onBackInvokedDispatcher as WindowOnBackInvokedDispatcher
        // mOnBackInvokedCallbacks is keyed by priority; orEmpty covers the case where no entry
        // exists for overlay priority.
        fun overlayCallbacks() = window.mOnBackInvokedCallbacks[OnBackInvokedDispatcher.PRIORITY_OVERLAY].orEmpty()

        val calls = mutableListOf<String>()
        val activityDispatcher = activity.onBackInvokedDispatcher
        // Wraps the activity's dispatcher so each register and unregister is recorded and then
        // forwarded.
        val handler = PriorityBackHandler(object : OnBackInvokedDispatcher by activityDispatcher {
            override fun registerOnBackInvokedCallback(priority: Int, callback: OnBackInvokedCallback) {
                calls += "register $priority"; activityDispatcher.registerOnBackInvokedCallback(priority, callback)
            }
            override fun unregisterOnBackInvokedCallback(callback: OnBackInvokedCallback) {
                calls += "unregister"; activityDispatcher.unregisterOnBackInvokedCallback(callback)
            }
        })
        handler.setEnabled(true)
        // The second enable must be a no-op; the calls check below expects exactly one register.
        handler.setEnabled(true)
        assertEquals(1, overlayCallbacks().size)
        // The callback is saved while it is registered so back stages can still be driven after it
        // is removed.
        val callback = window.topCallback as OnBackAnimationCallback
        handler.setEnabled(false)
        // The second disable must not unregister again.
        handler.setEnabled(false)
        assertEquals(0, overlayCallbacks().size)
        assertEquals(listOf("register ${OnBackInvokedDispatcher.PRIORITY_OVERLAY}", "unregister"), calls)

        val stages = mutableListOf<String>()
        // The owner is set after the callback was unregistered. This shows the callback reads
        // whichever owner is current when a stage arrives.
        handler.owner = object : BackHandlerOwner {
            override fun onBackStarted(event: BackEventInfo) { stages += "started ${event.touchX}" }
            override fun onBackProgressed(event: BackEventInfo) { stages += "progressed ${event.progress}" }
            override fun onBackCancelled() { stages += "cancelled" }
            override fun onBackInvoked() { stages += "invoked" }
        }
        // The BackEvent arguments are touchX, touchY, progress and swipeEdge, so "started" should
        // report touchX = 10.
        callback.onBackStarted(BackEvent(10f, 20f, 0f, BackEvent.EDGE_LEFT))
        callback.onBackProgressed(BackEvent(30f, 20f, 0.5f, BackEvent.EDGE_LEFT))
        callback.onBackCancelled()
        callback.onBackInvoked()
        assertEquals(listOf("started 10.0", "progressed 0.5", "cancelled", "invoked"), stages)
    }

    @Test
    fun aViewKeepsItsBackHandlerUnderTheTagUntilCleared() {
        val owner = object : BackHandlerOwner {
            override fun onBackStarted(event: BackEventInfo) {}
            override fun onBackProgressed(event: BackEventInfo) {}
            override fun onBackCancelled() {}
            override fun onBackInvoked() {}
        }
        val view = View(RuntimeEnvironment.getApplication())
        view.setBackHandler(owner)
        // The owner must be the same instance under the tag, not a copy.
        assertSame(owner, view.getTag(ViewTagKeys.BACK_HANDLER))
        view.setBackHandler(null)
        assertEquals(null, view.getTag(ViewTagKeys.BACK_HANDLER))
    }
}
