/*
 * Drives one-to-one calls end to end under Robolectric, with a CallHost running the screens of two
 * apps, alice and bob, against a socket server. dartBob is a SocketManager logged in as bob, so
 * bob is online before alice dials. Most tests begin with connect(), which has alice call through
 * the startSingleCall bridge method and waits for Ringing…. Bob then answers either from the
 * incoming screen or as a callee, and connect returns only once both timers show. Tests read views
 * by app and id through text and shown, click buttons, and wait on asynchronous signalling with
 * host.waitUntil; @After disconnects dartBob and closes the host.
 */
package com.lorvavio.call.calling.ui

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.lorvavio.call.calling.R
import com.lorvavio.call.calling.service.CallService
import com.lorvavio.call.calling.socket.SocketManager
import com.lorvavio.call.calling.webrtc.WebRTCManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowToast
import org.webrtc.IceCandidate
import testing.CallHost

@RunWith(RobolectricTestRunner::class)
class OneToOneCallTest {
    /**
     * JUnit builds a new instance for each test, so neither the host nor dartBob is shared between
     * tests.
     */
    private val host = CallHost()
    /**
     * Connected only inside connect(); the bare-SDP test leaves it unconnected and talks as alice
     * through its own SocketManager.
     */
    private val dartBob = SocketManager(host.server.url)

    @After
    fun close() {
        dartBob.disconnect()
        host.close()
    }

    /**
     * Reads a view's text as a String, with host.view finding the view by app name and id name,
     * the same pair every assertion uses.
     */
    private fun text(app: String, id: String) = host.view<TextView>(app, id).text.toString()

    /**
     * isShown is false when the view or any ancestor is hidden, so a hidden container also hides
     * the labels inside it.
     */
    private fun shown(app: String, id: String) = host.view<View>(app, id).isShown

    /** Alice calls bob, whose app (its Dart side) is online; bob answers as callee once alice rings. */
    private fun connect(callType: String = "video", calleeFromIncomingScreen: Boolean = false) {
        // Bob must be online before alice dials so the call can reach him; the wait below blocks
        // until his socket reports connected.
        dartBob.connect(userId = "bob", onConnected = {})
        host.waitUntil("bob online") { dartBob.isConnected }
        host.call("alice", "startSingleCall", mapOf("baseUrl" to "\${server}", "myUserId" to "alice", "targetUserId" to "bob", "callerName" to "Bob", "callType" to callType))
        host.waitUntil("ringing") { text("alice", "tvCallStatus") == "Ringing…" }
        // The flag picks bob's way in: the incoming screen and its Accept button, or
        // startSingleCall with isCaller false, which goes straight to Connecting….
        if (calleeFromIncomingScreen) {
            host.call("bob", "showIncomingCall", mapOf("baseUrl" to "\${server}", "myUserId" to "bob", "callerId" to "alice", "callerName" to "Alice", "callType" to callType))
            // The incoming screen shows the caller name and the label Video call, which matches
            // the default callType.
            assertEquals("Alice" to "Video call", text("bob", "tvCallerName") to text("bob", "tvCallType"))
            host.click("bob", "btnAccept")
        } else {
            host.call("bob", "startSingleCall", mapOf("baseUrl" to "\${server}", "myUserId" to "bob", "targetUserId" to "alice", "callerName" to "Alice", "callType" to callType, "isCaller" to false))
            assertEquals("Connecting…", text("bob", "tvCallStatus"))
        }
        // Both timers being shown is the sign of a connected call.
        host.waitUntil("connected") { shown("alice", "tvTimer") && shown("bob", "tvTimer") }
    }

    @Test
    fun callerAndCalleeConnectThenTheTimerRunsAndEndingClosesBoth() {
        connect()
        // Once connected, the status line on both sides is cleared to an empty string.
        assertEquals("" to "", text("alice", "tvCallStatus") to text("bob", "tvCallStatus"))
        assertTrue(shown("alice", "remoteSurfaceView") && shown("alice", "pipSurfaceContainer") && shown("bob", "remoteSurfaceView"))
        // The timer counts in mm:ss, so 00:01 means at least one tick has run.
        host.waitUntil("timer ticks") { text("alice", "tvTimer") == "00:01" }
        assertTrue(CallActivity.isCallActive())

        // Ending from alice alone must close bob's screen too and leave a Call ended toast.
        host.click("alice", "btnEndCall")
        host.waitUntil("both closed") { host.screen("alice") == null && host.screen("bob") == null }
        assertEquals("Call ended", ShadowToast.getTextOfLatestToast())
        assertFalse(CallActivity.isCallActive())
    }

    @Test
    fun aScreenDestroyedWithoutEndingReleasesTheCall() {
        connect()
        // The system closes alice's screen (its task swiped away) without the End button.
        host.screen("alice")!!.finish()
        // Finishing the activity skips the End button, yet the call must still be marked inactive
        // and CallService must be the next stopped service.
        host.waitUntil("alice's screen gone") { host.screen("alice") == null }
        assertFalse(CallActivity.isCallActive())
        assertEquals(CallService::class.java.name, shadowOf(host.app).nextStoppedService.component!!.className)
    }

    @Test
    fun anAudioCallShowsThePictureAndHidesVideoControls() {
        connect(callType = "audio")
        // For audio, the opponent picture takes the place of the remote video, and the camera and
        // flip buttons are not shown.
        assertTrue(shown("alice", "ivOpponentImage") && shown("alice", "btnEndCall") && shown("alice", "btnMute"))
        assertFalse(shown("alice", "remoteSurfaceView") || shown("alice", "btnCamera") || shown("alice", "btnFlip"))
        // Each image-only control has its word under it; the camera's goes with its hidden container.
        assertTrue(shown("alice", "tvMuteLabel") && shown("alice", "tvSpeakerLabel"))
        assertEquals("Mute" to "Speaker", text("alice", "tvMuteLabel") to text("alice", "tvSpeakerLabel"))
        assertFalse(shown("alice", "tvCameraLabel"))
    }

    @Test
    fun controlsMuteTurnTheCameraOffAndSwitchTheSpeakerUnlessAHeadsetIsIn() {
        connect()
        // createdFromResId gives the resource an ImageButton's drawable was built from, so icon
        // changes can be compared with R.drawable ids.
        fun icon(id: String) = shadowOf(host.view<ImageButton>("alice", id).drawable).createdFromResId
        host.click("alice", "btnMute")
        assertEquals(R.drawable.ic_mic_off, icon("btnMute"))
        host.click("alice", "btnCamera")
        // Hiding the preview is waited for, while showing it again after the second tap is checked
        // at once.
        host.waitUntil("preview hidden") { !shown("alice", "pipSurfaceContainer") }
        assertEquals(R.drawable.ic_camera_off, icon("btnCamera"))
        host.click("alice", "btnCamera")
        assertTrue(shown("alice", "pipSurfaceContainer"))
        host.click("alice", "btnFlip")

        val audio = host.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Before any tap the speaker button shows ic_speaker; one tap switches it to ic_earpiece
        // with the speakerphone off.
        assertEquals(R.drawable.ic_speaker, icon("btnSpeaker"))
        host.click("alice", "btnSpeaker")
        assertEquals(R.drawable.ic_earpiece, icon("btnSpeaker"))
        assertFalse(audio.isSpeakerphoneOn)
        // Adding a wired headset as an output device, with notify true, locks the speaker button:
        // it becomes disabled with the headphone icon, and a further tap leaves that icon
        // unchanged.
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), true)
        host.waitUntil("speaker locked") { !host.view<View>("alice", "btnSpeaker").isEnabled }
        assertEquals(R.drawable.ic_headphone, icon("btnSpeaker"))
        host.click("alice", "btnSpeaker")
        assertEquals(R.drawable.ic_headphone, icon("btnSpeaker"))
    }

    @Test
    fun theIncomingScreenAcceptsOrDeclines() {
        connect(calleeFromIncomingScreen = true)
        // Bob ends this time; alice's screen closing shows that either side can end the call.
        host.click("bob", "btnEndCall")
        host.waitUntil("closed") { host.screen("alice") == null }

        // No callerName or callType is passed, so bob's incoming screen falls back to Unknown for
        // the name.
        host.call("alice", "startSingleCall", mapOf("baseUrl" to "\${server}", "myUserId" to "alice", "targetUserId" to "bob"))
        host.waitUntil("ringing") { text("alice", "tvCallStatus") == "Ringing…" }
        host.call("bob", "showIncomingCall", mapOf("baseUrl" to "\${server}", "myUserId" to "bob", "callerId" to "alice"))
        assertEquals("Unknown", text("bob", "tvCallerName"))
        host.click("bob", "btnDecline")
        // Bob's screen is gone right after Decline, while alice's closes once the decline reaches
        // her, with a Call declined toast.
        assertNull(host.screen("bob"))
        host.waitUntil("caller closed") { host.screen("alice") == null }
        assertEquals("Call declined", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aBareSdpAndNestedCandidatesFromThePeerAreUnderstood() {
        // Alice is a peer speaking the other payload forms: the SDP as a bare string, candidates nested.
        val candidates = mutableListOf<IceCandidate>()
        // Alice's peer sends audio only; its last callback collects the ICE candidates it gathers,
        // and the test relays these to bob by hand.
        val peer = WebRTCManager(host.app, {}, {}, { candidates += it }).apply { init(); startLocalStream(video = false); createPeerConnection() }
        val alice = SocketManager(host.server.url)
        var answer: JSONObject? = null
        // The offer goes out only after bob accepts, and its sdp field holds the plain SDP string
        // rather than an object.
        alice.connect(userId = "alice", onConnected = {
            alice.onCallAccepted {
                peer.createOffer(onSuccess = { sdp -> alice.socket!!.emit("webrtc_offer", JSONObject().put("receiverId", "bob").put("sdp", sdp)) })
            }
            alice.onWebRtcAnswer { answer = it }
        })
        host.waitUntil("alice online") { alice.isConnected }
        host.call("bob", "startSingleCall", mapOf("baseUrl" to "\${server}", "myUserId" to "bob", "targetUserId" to "alice", "isCaller" to false))
        // The reply to that string offer arrives with sdp as an object that has a type field, and
        // both gathered candidates are required before relaying starts.
        host.waitUntil("answer") { answer != null && candidates.size == 2 }
        assertEquals("answer", answer!!.getJSONObject("sdp").getString("type"))
        // Each candidate is sent nested under candidate with its sdpMid and sdpMLineIndex. An
        // extra entry whose text is the word null follows the real ones, and bob still reaches the
        // timer after it.
        for (c in candidates + IceCandidate("0", 0, "null")) {
            alice.socket!!.emit("webrtc_ice", JSONObject().put("receiverId", "bob")
                .put("candidate", JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex)))
        }
        host.waitUntil("connected") { shown("bob", "tvTimer") }
        // Alice's socket is created inside this test, so it is closed here rather than in close().
        alice.disconnect()
    }

    @Test
    fun theBridgeBringsTheCallToFrontReportsItAndStopsTheService() {
        connect()
        val call = host.screen("alice")
        // isCallActive is read through the method channel, so the reply reflects the live call
        // state.
        assertEquals(true, host.call("alice", "isCallActive").value)
        host.call("alice", "bringCallToFront")
        // It is the same instance, so bringing the call to front reuses the running activity
        // instead of starting another.
        assertTrue(host.screen("alice") === call)
        // endCall stops CallService while the screen is still open, so its End button can still be
        // clicked next.
        host.call("alice", "endCall")
        assertEquals(CallService::class.java.name, shadowOf(host.app).nextStoppedService.component!!.className)
        host.click("alice", "btnEndCall")
        assertEquals(false, host.call("alice", "isCallActive").value)
        // With no call active, bringCallToFront opens no screen.
        host.call("alice", "bringCallToFront")
        assertNull(host.screen("alice"))
        // A missing targetUserId is rejected with code ERR before any call starts.
        assertEquals("ERR" to "Missing targetUserId", host.call("alice", "startSingleCall", mapOf("baseUrl" to "u", "myUserId" to "a")).let { it.code to it.message })
        // Methods the bridge does not handle, such as muteCall, reply not implemented.
        assertTrue(host.call("alice", "muteCall").notImplemented)
    }
}
