/*
 * Tests CallService's start and stop helpers. start sends a service intent, and running it through
 * Robolectric's service lifecycle must show an ongoing foreground notification titled "Group call"
 * with the call name as its text. Calling stop twice must not throw, and the recorded stop request
 * targets CallService.
 */
package com.lorvavio.call.calling.service

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startShowsTheOngoingCallAndStopIsSafeTwice() {
        CallService.start(app, "Team 7", isGroupCall = true)
        val intent = shadowOf(app).nextStartedService
        // create followed by startCommand(0, 1) delivers the intent that start sent.
        val service = Robolectric.buildService(CallService::class.java, intent).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Group call", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Team 7", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(true, notification.flags and Notification.FLAG_ONGOING_EVENT != 0)

        CallService.stop(app)
        CallService.stop(app)
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
