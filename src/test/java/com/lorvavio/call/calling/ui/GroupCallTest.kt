/*
 * Drives GroupCallActivity through CallHost, which starts each user's call with host.call and
 * exposes their screens. The tests cover peers joining, pinning, switching the camera, leaving,
 * recreating a screen and audio-only muting. One test has no server and calls addRemoteParticipant
 * by reflection to check grid sizes and name fallbacks. Tiles are read from gridParticipants in
 * child order, and peer updates arrive asynchronously, hence host.waitUntil.
 */
package com.lorvavio.call.calling.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import com.lorvavio.call.calling.R
import com.lorvavio.call.calling.service.CallService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.webrtc.AudioTrack
import org.webrtc.VideoTrack
import testing.CallHost

@RunWith(RobolectricTestRunner::class)
class GroupCallTest {

    private fun grid(activity: android.app.Activity) = activity.findViewById<GridLayout>(R.id.gridParticipants)

    /**
     * Lists the grid's tiles in child order.
     */
    private fun tiles(activity: android.app.Activity) = grid(activity).let { g -> (0 until g.childCount).map(g::getChildAt) }

    /** What a tile shows: its video label, or the name under the avatar when the camera is off. */
    private fun label(tile: View) = listOf(R.id.tvTileName, R.id.tvTileName_show).map { tile.findViewById<TextView>(it) }.first { it.isShown }.text.toString()

    @Test
    fun participantsJoinPinToggleTheirCameraAndLeave() = CallHost().use { host ->
        for (user in listOf("ann", "ben")) {
            // ann starts the call and ben joins it as incoming, both in group "g".
            host.call(user, "startGroupCall", mapOf("baseUrl" to "\${server}", "myUserId" to user, "groupId" to "g", "callerName" to "Team", "isIncoming" to (user != "ann")))
        }
        val ann = host.screen("ann")!!
        // Waits until ann sees "You" and ben, and ben's screen also has two tiles.
        host.waitUntil("both tiles") { tiles(ann).map(::label) == listOf("You", "ben") && tiles(host.screen("ben")!!).size == 2 }
        assertEquals("2", ann.findViewById<TextView>(R.id.tvCount).text.toString())

        // Clicking a tile pins it into the featured view, and clicking it again unpins it.
        tiles(ann)[1].performClick()
        assertTrue(ann.findViewById<View>(R.id.clFeatured).isShown)
        assertEquals("ben", ann.findViewById<TextView>(R.id.tvFeaturedName).text.toString())
        tiles(ann)[1].performClick()
        assertFalse(ann.findViewById<View>(R.id.clFeatured).isShown)

        // ben turns his camera off, and ann's tile for him hides its video surface and shows the
        // name under the avatar.
        host.click("ben", "ivCamera")
        host.waitUntil("ben's avatar") { !tiles(ann)[1].findViewById<View>(R.id.svVideoTile).isShown }
        assertEquals("ben", label(tiles(ann)[1]))
        // With no avatar the default picture shows.
        assertEquals(R.drawable.android_user, shadowOf(tiles(ann)[1].findViewById<android.widget.ImageView>(R.id.ivTileAvatar).drawable).createdFromResId)

        host.click("ben", "btnEndCall")
        // Once ben leaves, ann's grid shrinks to one tile and the count reads 1.
        host.waitUntil("ben gone") { tiles(ann).size == 1 }
        assertEquals("1", ann.findViewById<TextView>(R.id.tvCount).text.toString())
        // When ann leaves, her screen finishes, its grid is emptied and CallService is stopped.
        host.click("ann", "btnEndCall")
        assertTrue(ann.isFinishing)
        assertEquals(0, grid(ann).childCount)
        assertEquals(CallService::class.java.name, shadowOf(host.app).nextStoppedService.component!!.className)
    }

    @Test
    fun aRecreatedScreenLeavesOnItsOldConnectionAndJoinsAgain() = CallHost().use { host ->
        for (user in listOf("ann", "ben")) {
            host.call(user, "startGroupCall", mapOf("baseUrl" to "\${server}", "myUserId" to user, "groupId" to "g", "callerName" to "Team", "isIncoming" to (user != "ann")))
        }
        val ann = host.screen("ann")!!
        host.waitUntil("both tiles") { tiles(ann).size == 2 && tiles(host.screen("ben")!!).size == 2 }
        // The tile tag stands for ben's connection, so a new tag after recreation shows a new
        // connection.
        val oldBen = tiles(ann)[1].tag
        host.changeConfiguration("ben")
        // Ann still has exactly two tiles, which shows ben's old connection left instead of
        // lingering beside the new one.
        host.waitUntil("ben back on one new connection") { tiles(ann).size == 2 && tiles(ann)[1].tag != oldBen && tiles(host.screen("ben")!!).size == 2 }
        assertEquals(listOf("You", "ben"), tiles(ann).map(::label))
    }

    @Test
    fun aScreenOpenedWithoutAServerLeavesTheRunningCallAlone() {
        val app = RuntimeEnvironment.getApplication()
        // This screen runs a call at an address where no server answers.
        val running = Robolectric.buildActivity(GroupCallActivity::class.java, Intent(app, GroupCallActivity::class.java).putExtra("BASE_URL", "http://127.0.0.1:9")).setup()
        // A second screen without BASE_URL is set up and destroyed, and no service stop is
        // recorded for it.
        Robolectric.buildActivity(GroupCallActivity::class.java, Intent(app, GroupCallActivity::class.java)).setup().destroy()
        assertNull(shadowOf(app).nextStoppedService)
        running.destroy()
        // Destroying the screen that is running the call is what stops CallService.
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun inAnAudioOnlyCallAPeerMutingStaysAnAvatarWithItsName() = CallHost().use { host ->
        for (user in listOf("ann", "ben")) {
            // isVideo false makes this an audio-only call.
            host.call(user, "startGroupCall", mapOf("baseUrl" to "\${server}", "myUserId" to user, "groupId" to "g", "callerName" to "Team", "isIncoming" to (user != "ann"), "isVideo" to false))
        }
        val ann = host.screen("ann")!!
        host.waitUntil("both tiles") { tiles(ann).size == 2 && tiles(host.screen("ben")!!).size == 2 }
        assertEquals("ben", label(tiles(ann)[1]))

        // ben mutes his microphone.
        host.click("ben", "ivMute")
        // Ann's manager logs the state it receives, then posts it to her screen.
        host.waitUntil("ann hears ben's state") { ShadowLog.getLogsForTag("MediasoupManager").any { it.msg.startsWith("media_state_change from") } }
        // The brief sleep and idle let the update posted to ann's main looper run before the
        // checks.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        // Ben's tile still shows no video and keeps his name under the avatar.
        assertFalse(tiles(ann)[1].findViewById<View>(R.id.svVideoTile).isShown)
        assertEquals("ben", label(tiles(ann)[1]))
    }

    @Test
    fun theGridSizesTilesByTheirCountAndThePinAndNamesFallBack() {
        // No server answers, so only the tiles added here are on the grid.
        val intent = Intent(RuntimeEnvironment.getApplication(), GroupCallActivity::class.java).putExtra("BASE_URL", "http://127.0.0.1:9")
        val screen = Robolectric.buildActivity(GroupCallActivity::class.java, intent).setup()
        val activity = screen.get()
        // Reflective handle to the private addRemoteParticipant, which takes three strings, a
        // video track and an audio track.
        val add = GroupCallActivity::class.java.getDeclaredMethod("addRemoteParticipant", String::class.java, String::class.java,
            String::class.java, VideoTrack::class.java, AudioTrack::class.java).apply { isAccessible = true }
        val metrics = activity.resources.displayMetrics
        // The real display size in pixels.
        val (w, h) = android.util.DisplayMetrics().also { activity.windowManager.defaultDisplay.getRealMetrics(it) }.let { it.widthPixels to it.heightPixels }
        // Grid height is the screen height minus 136 dp converted to pixels.
        val gridH = h - ((80 + 56) * metrics.density).toInt()
        fun sizes() = tiles(activity).map { it.layoutParams.width to it.layoutParams.height }.distinct()

        add.invoke(activity, "s1", "User", null, VideoTrack("v1"), null)
        // One tile fills one column at full width and full grid height.
        assertEquals(1 to listOf(w to gridH), grid(activity).columnCount to sizes())
        add.invoke(activity, "s2", "", null, VideoTrack("v2"), null)
        // Two tiles stay in one column, each half the grid height.
        assertEquals(1 to listOf(w to gridH / 2), grid(activity).columnCount to sizes())
        add.invoke(activity, "s3", "Cy", null, null, null)
        // Three tiles switch to two columns, each tile half the width and half the grid height.
        assertEquals(2 to listOf(w / 2 to gridH / 2), grid(activity).columnCount to sizes())
        add.invoke(activity, "s4", "Di", null, null, null)
        add.invoke(activity, "s5", "Ed", null, null, null)
        // Five tiles stay in two columns, and each tile is square at w/2.
        assertEquals(2 to listOf(w / 2 to w / 2), grid(activity).columnCount to sizes())
        tiles(activity)[2].performClick()
        // Once tile 2 is pinned, each tile's height becomes (h/2 − 80 dp)/2 in pixels while the
        // width stays w/2.
        assertEquals(2 to listOf(w / 2 to (h / 2 - (80 * metrics.density).toInt()) / 2), grid(activity).columnCount to sizes())

        // "User" and empty names give "User N"; a later "User" keeps the stored name.
        assertEquals(listOf("User 0", "User 1", "Cy", "Di", "Ed"), tiles(activity).map(::label))
        // Adding s3 again with the name "User" and a video track keeps the stored name "Cy" on its
        // tile and in the featured view.
        add.invoke(activity, "s3", "User", null, VideoTrack("v3"), null)
        assertEquals("Cy", label(tiles(activity)[2]))
        assertEquals("Cy", activity.findViewById<TextView>(R.id.tvFeaturedName).text.toString())
        // Leaving stops the socket's retries, whose errors would otherwise toast into later tests.
        screen.destroy()
    }
}
