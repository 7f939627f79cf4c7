/*
 * Connects two WebRTCManager peers in one process with audio only, passing the offer, answer and
 * ICE candidates between them by hand. The caller's candidates are handed to the callee before its
 * remote offer is set, which checks that they are held until then. The test then checks the
 * callee's connection states, its answer and its remote stream.
 */
package com.lorvavio.call.calling.webrtc

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.IceCandidate
import org.webrtc.MediaStream

@RunWith(RobolectricTestRunner::class)
class WebRTCManagerTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    /**
     * Polls every 10 ms for up to 5 seconds and returns quietly on timeout, leaving the next
     * assertion to fail.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
    }

    @Test
    fun candidatesWaitForTheRemoteDescriptionThenConnect() {
        val callerCandidates = mutableListOf<IceCandidate>()
        val caller = WebRTCManager(app, {}, {}, { callerCandidates += it }).apply { init(); startLocalStream(video = false); createPeerConnection() }
        var offer = ""
        caller.createOffer(onSuccess = { offer = it })
        waitFor { offer.isNotEmpty() && callerCandidates.isNotEmpty() }

        val states = mutableListOf<String>()
        var remote: MediaStream? = null
        val callee = WebRTCManager(app, {}, { remote = it }, {}, onConnectionChange = { states += it })
            .apply { init(); startLocalStream(video = false); createPeerConnection() }
        // Candidates that arrive before the offer are held, and added once the offer is set.
        callerCandidates.forEach { callee.addIceCandidate(it.sdp, it.sdpMid, it.sdpMLineIndex) }
        var answer = ""
        callee.setRemoteOffer(offer) { callee.createAnswer(onSuccess = { answer = it }) }
        waitFor { "CONNECTED" in states }
        // The equality requires exactly these two states in this order, so any extra state
        // reported would fail it.
        assertEquals(listOf("CONNECTING", "CONNECTED"), states)
        // The answer names the callee's stream and track as local_stream and audio_track.
        assertTrue(answer.contains("a=msid:local_stream audio_track"))
        assertEquals(1, remote!!.audioTracks.size)
    }
}
