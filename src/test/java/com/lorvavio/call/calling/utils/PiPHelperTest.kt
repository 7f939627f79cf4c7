/*
 * Exercises PiPHelper's floating call windows and CallActivity's back gesture under Robolectric.
 * The window tests show a window, then take its root view as the last view added to the shadow
 * WindowManager. They drive that view with synthetic touches and clicks, and their close and
 * expand callbacks record into events, which is compared in order. A tap is a down and an up at
 * the same point, a drag moves the window, and the close button ends it, after which the helper
 * reports nothing showing.
 */
package com.lorvavio.call.calling.utils

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.lorvavio.call.calling.R
import com.lorvavio.call.calling.ui.CallActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.webrtc.EglBase
import org.webrtc.VideoTrack

@RunWith(RobolectricTestRunner::class)
class PiPHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()

    /**
     * Robolectric keeps the views added to the WindowManager, and the last one is the window the
     * test has just shown.
     */
    private fun window(): View = (app.getSystemService(WindowManager::class.java) as android.view.WindowManager).let {
        (org.robolectric.shadow.api.Shadow.extract<ShadowWindowManagerImpl>(it)).views.last()
    }

    /**
     * Every event sits at y 500 and only x varies, so drags here are horizontal.
     */
    private fun touch(view: View, action: Int, x: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 500f, 0))

    @Test
    fun theCallWindowExpandsOnATapClosesAndDragsWithTheFinger() {
        PiPHelper.showFloatingWindow(app, VideoTrack("remote"), EglBase.create().eglBaseContext, { events += "close" }, { events += "expand" })
        val view = window()
        touch(view, MotionEvent.ACTION_DOWN, 300f)
        touch(view, MotionEvent.ACTION_UP, 300f)
        assertEquals(listOf("expand"), events)
        // With END gravity, moving the finger right brings the window nearer the right edge.
        touch(view, MotionEvent.ACTION_DOWN, 300f)
        touch(view, MotionEvent.ACTION_MOVE, 350f)
        // The window starts at x 16 from the right edge, and a 50-pixel move to the right lowers x
        // by 50, to -34.
        assertEquals(16 - 50, (view.layoutParams as WindowManager.LayoutParams).x)
        touch(view, MotionEvent.ACTION_UP, 350f)
        view.findViewById<View>(R.id.floatClose).performClick()
        assertEquals(listOf("expand", "close"), events)
        assertFalse(PiPHelper.isShowing())
    }

    @Test
    fun theGroupWindowShowsNameAndCountAndCloses() {
        // An empty name shows as Group Call, and the count of 3 is shown as plain text.
        PiPHelper.showGroupFloatingWindow(app, "", null, 3, { events += "close" }, { events += "expand" })
        val view = window()
        assertEquals("Group Call" to "3", view.findViewById<TextView>(R.id.groupName).text.toString() to view.findViewById<TextView>(R.id.groupParticipants).text.toString())
        PiPHelper.updateGroupParticipantCount(2)
        assertEquals("2", view.findViewById<TextView>(R.id.groupParticipants).text.toString())
        touch(view, MotionEvent.ACTION_DOWN, 300f)
        touch(view, MotionEvent.ACTION_UP, 300f)
        view.findViewById<View>(R.id.groupClose).performClick()
        assertEquals(listOf("expand", "close"), events)
        assertFalse(PiPHelper.isGroupShowing())
    }

    @Test
    fun backMinimisesTheCallToPictureInPicture() {
        // Only the base URL extra is set, and setup() creates, starts and resumes the activity
        // with it.
        val intent = android.content.Intent(app, CallActivity::class.java).putExtra(CallActivity.EXTRA_BASE_URL, "http://127.0.0.1:9")
        val call = Robolectric.buildActivity(CallActivity::class.java, intent).setup().get()
        call.onBackPressedDispatcher.onBackPressed()
        // Idles the main looper so any work the back press posted runs before the mode is checked.
        shadowOf(Looper.getMainLooper()).idle()
        // Back enters picture-in-picture instead of finishing, so the call keeps going.
        assertTrue(call.isInPictureInPictureMode)
        assertFalse(call.isFinishing)
    }
}
