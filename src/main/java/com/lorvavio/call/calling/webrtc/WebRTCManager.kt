/*
 * Runs one WebRTC call. It builds a peer connection factory on one shared EGL context, captures
 * microphone and camera into a local stream, and attaches that stream to one peer connection whose
 * events go to the constructor callbacks. The expected order is init, optional renderer setup,
 * startLocalStream, createPeerConnection, then the offer or answer exchange. createPeerConnection
 * attaches only tracks already in localStream, so the stream must be started first. Remote ICE
 * candidates wait in a locked list until a remote description is applied, and dispose tears
 * everything down, with the EGL context last.
 */
package com.lorvavio.call.calling.webrtc

import android.content.Context
import android.media.AudioManager
import android.util.Log

import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * onLocalStream fires once at the end of startLocalStream. onRemoteStream can fire several times
 * per call, once from onAddStream or once per remote track from onAddTrack. onConnectionChange
 * receives the peer connection state name, and onIceFailed fires only on the peer connection state
 * FAILED.
 */
class WebRTCManager(
    private val context: Context,
    private val onLocalStream: (MediaStream) -> Unit,
    private val onRemoteStream: (MediaStream) -> Unit,
    private val onIceCandidate: (IceCandidate) -> Unit,
    private val onConnectionChange: (String) -> Unit = {},
    private val onIceFailed: () -> Unit = {}
) {

    companion object {
        private const val TAG = "WebRTCManager"
    }

    // Assigned only in init, so calling startLocalStream, createPeerConnection or dispose before
    // init reaches an uninitialized lateinit and throws.
    private lateinit var factory: PeerConnectionFactory
    private var peerConnection: PeerConnection? = null
    private var localStream: MediaStream? = null
    private var localAudioTrack: AudioTrack? = null
    private var videoCapturer: CameraVideoCapturer? = null
    // The camera's source and the texture helper that owns its capture thread, released in dispose.
    private var videoSource: VideoSource? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    // Created with the instance and shared by the codec factories, both renderers and the capture
    // helper so frames can move between them as textures. It is released in dispose.
    private val rootEglBase: EglBase = EglBase.create()
    // Readable from outside but set only here: by startLocalStream for the camera, and by the
    // remote track callbacks below for the peer.
    var localVideoTrack: VideoTrack? = null
        private set
    var remoteVideoTrack: VideoTrack? = null
        private set

    // ── Buffer ICE candidates until remote description is set ─────────────────
    private val pendingIceCandidates = mutableListOf<IceCandidate>()
    // Turns true only in the success callbacks of setRemoteOffer and setRemoteAnswer, and dispose
    // resets it. While it is false, addIceCandidate buffers instead of adding.
    private var remoteDescriptionSet = false

    // Order matters little, because ICE gathers from every entry. The STUN entries give
    // server-reflexive candidates, and the two TURN entries add relayed candidates over UDP and
    // over TCP for networks that block UDP.
    private val iceServers = listOf(
        PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder("stun:stun2.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder("stun:stun3.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder("stun:stun4.l.google.com:19302").createIceServer(),

        PeerConnection.IceServer.builder("stun:203.0.113.10:3478").createIceServer(),

        PeerConnection.IceServer.builder(
            "turn:203.0.113.10:3478?transport=udp"
        )
            .setUsername("webrtc")
            .setPassword("TURN_PASSWORD")
            .createIceServer(),

        PeerConnection.IceServer.builder(
            "turn:203.0.113.10:3478?transport=tcp"
        )
            .setUsername("webrtc")
            .setPassword("TURN_PASSWORD")
            .createIceServer()
    )

    // ── Init ──────────────────────────────────────────────────────────────────

    fun init() {
        Log.d(TAG, "=== WebRTC Init Start ===")
        // First tries a factory whose codec factories use the shared EGL context. If initialize or
        // that build throws, a plain factory is tried, and an exception is rethrown only when that
        // fallback fails too.
        try {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions
                    .builder(context)
                    .setEnableInternalTracer(false)
                    .createInitializationOptions()
            )
            Log.d(TAG, "PeerConnectionFactory.initialize() done")

            // The two true flags of DefaultVideoEncoderFactory enable the Intel VP8 encoder and
            // the H.264 High profile.
            factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(
                    DefaultVideoEncoderFactory(
                        rootEglBase.eglBaseContext,
                        true, true
                    )
                )
                .setVideoDecoderFactory(
                    DefaultVideoDecoderFactory(
                        rootEglBase.eglBaseContext
                    )
                )
                .createPeerConnectionFactory()

            Log.d(TAG, "=== WebRTC Init Success ===")
        } catch (e: Exception) {
            Log.e(TAG, "Init failed: ${e.message}", e)
            try {
                // The fallback sets no video codec factories at all. If it throws, factory stays
                // unassigned and the rethrown exception reaches the caller.
                factory = PeerConnectionFactory.builder()
                    .createPeerConnectionFactory()
                Log.d(TAG, "=== WebRTC Init Fallback Success ===")
            } catch (e: Exception) {
                Log.e(TAG, "Fallback failed: ${e.message}", e)
                throw e
            }
        }
    }

    // ── Renderers ─────────────────────────────────────────────────────────────

    fun initLocalVideoRenderer(view: SurfaceViewRenderer) {
        try {
            // The renderer must share rootEglBase's context to draw the capturer's and decoder's
            // textures. Failures are logged and not rethrown, so the caller gets no signal.
            view.init(rootEglBase.eglBaseContext, null)
            // The local preview is mirrored, so front-camera video looks like a mirror to the
            // user. The remote view below is not mirrored.
            view.setMirror(true)
            view.setEnableHardwareScaler(true)
            Log.d(TAG, "Local renderer initialized")
        } catch (e: Exception) {
            Log.e(TAG, "Local renderer: ${e.message}")
        }
    }

    fun initRemoteVideoRenderer(view: SurfaceViewRenderer) {
        try {
            view.init(rootEglBase.eglBaseContext, null)
            view.setMirror(false)
            view.setEnableHardwareScaler(true)
            Log.d(TAG, "Remote renderer initialized")
        } catch (e: Exception) {
            Log.e(TAG, "Remote renderer: ${e.message}")
        }
    }

    // ── Local Stream ──────────────────────────────────────────────────────────

    fun startLocalStream(video: Boolean = true, audio: Boolean = true) {
        // Puts the device audio into communication mode before any track exists, the same mode
        // setLoudspeaker sets again later.
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.mode = AudioManager.MODE_IN_COMMUNICATION

        // The stream id "local_stream" is the same id passed to addTrack in createPeerConnection.
        localStream = factory.createLocalMediaStream("local_stream")

        if (audio) {
            try {
                // These legacy keys are passed as mandatory constraints to createAudioSource. They
                // turn on echo cancellation, noise suppression, gain control and the high-pass
                // filter, and turn off audio mirroring.
                val audioConstraints = MediaConstraints().apply {
                    mandatory.add(
                        MediaConstraints.KeyValuePair( "googEchoCancellation", "true")
                    )
                    mandatory.add(
                        MediaConstraints.KeyValuePair( "googNoiseSuppression", "true")
                    )
                    mandatory.add(
                        MediaConstraints.KeyValuePair( "googAutoGainControl", "true")
                    )
                    mandatory.add(
                        MediaConstraints.KeyValuePair( "googEchoCancellation2", "true")
                    )

                    mandatory.add(
                        MediaConstraints.KeyValuePair( "googNoiseSuppression2", "true")
                    )

                    mandatory.add(
                        MediaConstraints.KeyValuePair( "googAutoGainControl2", "true")
                    )

                    mandatory.add(
                        MediaConstraints.KeyValuePair( "googHighpassFilter", "true")
                    )
                    mandatory.add(
                        MediaConstraints.KeyValuePair( "googAudioMirroring", "false")
                    )
                }

                localAudioTrack = factory.createAudioTrack(
                    "audio_track",
                    factory.createAudioSource(audioConstraints)
                )?.apply { setEnabled(true) }

                // Any exception while building audio is only logged, so the call goes on with
                // video alone.
                localStream?.addTrack(localAudioTrack)
                Log.d(TAG, "Audio track added ✅")
            } catch (e: Exception) {
                Log.e(TAG, "Audio: ${e.message}")
            }
        }

        if (video) {
            try {
                // The helper owns the "CaptureThread" capture thread. It is stored at once so
                // dispose can release it even if a later step throws.
                val helper = SurfaceTextureHelper.create(
                    "CaptureThread", rootEglBase.eglBaseContext
                ).also { surfaceTextureHelper = it }
                // false means a camera source, not a screencast.
                val source = factory.createVideoSource(false).also { videoSource = it }
                // Null when no camera exists or Camera2 throws. The elvis branch then logs "No
                // camera!" and the stream goes on without video.
                videoCapturer = createFrontCapturer()

                videoCapturer?.let {
                    it.initialize(helper, context, source.capturerObserver)
                    // Requests 1280x720 at 30 fps. The capturer takes the nearest format the
                    // camera supports.
                    it.startCapture(1280, 720, 30)

                    localVideoTrack = factory.createVideoTrack(
                        "video_track", source
                    )?.apply { setEnabled(true) }

                    localStream?.addTrack(localVideoTrack)
                    Log.d(TAG, "Video track added ✅")
                } ?: Log.e(TAG, "No camera!")
            } catch (e: Exception) {
                Log.e(TAG, "Video: ${e.message}")
            }
        }

        // Runs even when both tracks failed, so the callback can receive a stream with no tracks.
        // It does not run if createLocalMediaStream itself throws.
        localStream?.let { onLocalStream(it) }
        Log.d(TAG, "Local stream started video=$video audio=$audio")
    }

    private fun createFrontCapturer(): CameraVideoCapturer? {
        // Picks the first front-facing device, otherwise the first device of any kind, otherwise
        // null. For example, with names "0" (back) and "1" (front) it opens "1"; with only "0" it
        // opens "0". Enumeration errors are logged and give null.
        return try {
            val enumerator = Camera2Enumerator(context)
            val front = enumerator.deviceNames.firstOrNull {
                enumerator.isFrontFacing(it)
            }
                front?.let { enumerator.createCapturer(it, null) }
                    ?: enumerator.deviceNames.firstOrNull()?.let {
                enumerator.createCapturer(it, null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Camera: ${e.message}")
            null
        }
    }

    // ── Peer Connection ───────────────────────────────────────────────────────

    fun createPeerConnection() {
        // Unified Plan is why remote media comes through onAddTrack. MAXBUNDLE with rtcp-mux
        // REQUIRE puts all media on one transport. GATHER_CONTINUALLY keeps gathering after
        // network changes, so onIceCandidate can fire long after the offer.
        val config = PeerConnection.RTCConfiguration(
            iceServers
        ).apply {

            sdpSemantics =
                PeerConnection.SdpSemantics.UNIFIED_PLAN

            iceTransportsType =
                PeerConnection.IceTransportsType.ALL

            bundlePolicy =
                PeerConnection.BundlePolicy.MAXBUNDLE

            rtcpMuxPolicy =
                PeerConnection.RtcpMuxPolicy.REQUIRE

            tcpCandidatePolicy =
                PeerConnection.TcpCandidatePolicy.ENABLED

            continualGatheringPolicy =
                PeerConnection.ContinualGatheringPolicy
                    .GATHER_CONTINUALLY
        }
        peerConnection = factory.createPeerConnection(config,
            object : PeerConnection.Observer {

                override fun onSignalingChange(
                    state: PeerConnection.SignalingState
                ) { Log.d(TAG, "Signaling: $state") }

                override fun onIceConnectionChange(
                    state: PeerConnection.IceConnectionState
                ) {
                    Log.d(TAG, "ICE Connection State: $state")

                    // CONNECTED and COMPLETED are only logged. DISCONNECTED and FAILED both call
                    // restartIce, which applies to the next offer made through createOffer.
                    // peerConnection is read through ?. because it is assigned only after the
                    // factory call returns.
                    when (state) {
                        PeerConnection.IceConnectionState.CONNECTED,
                        PeerConnection.IceConnectionState.COMPLETED -> {

                            Log.d(TAG, "✅ ICE CONNECTED — media should flow now")
                        }

                        PeerConnection.IceConnectionState.DISCONNECTED -> {

                            Log.w(TAG, "⚠️ ICE DISCONNECTED — restarting")

                            peerConnection?.restartIce()
                        }

                        PeerConnection.IceConnectionState.FAILED -> {

                            Log.e(TAG, "❌ ICE FAILED — restarting")

                            peerConnection?.restartIce()
                        }

                        else -> {}
                    }
                }

                override fun onIceConnectionReceivingChange(
                    b: Boolean
                ) {}

                override fun onIceGatheringChange(
                    state: PeerConnection.IceGatheringState
                ) {}

                override fun onIceCandidate(
                    candidate: IceCandidate
                ) {
                    // Every local candidate is forwarded at once, with no local buffering or
                    // filtering.
                    Log.d(TAG, "Local ICE: ${candidate.sdpMid}")
                    // Always send — server handles buffering
                    this@WebRTCManager.onIceCandidate(candidate)
                }

                override fun onIceCandidatesRemoved(
                    candidates: Array<out IceCandidate>
                ) {}

                override fun onAddStream(
                    stream: MediaStream
                ) {
                    Log.d(TAG, "✅ onAddStream: " +
                            "${stream.videoTracks.size} video, " +
                            "${stream.audioTracks.size} audio")

                    // Enable all tracks immediately
                    stream.videoTracks.forEach {
                        it.setEnabled(true)
                    }
                    stream.audioTracks.forEach {
                        it.setEnabled(true)
                    }

                    // Keeps only the first remote video track, or null when the stream carries
                    // none.
                    remoteVideoTrack = stream.videoTracks.firstOrNull()
                    onRemoteStream(stream)
                }

                override fun onRemoveStream(
                    stream: MediaStream
                ) {}

                override fun onDataChannel(
                    dataChannel: DataChannel
                ) {}

                override fun onRenegotiationNeeded() {}

                override fun onAddTrack(
                    receiver: RtpReceiver,
                    streams: Array<out MediaStream>
                ) {
                    // Under Unified Plan the remote media arrives here, one track at a time, and
                    // onAddStream never fires.
                    receiver.track()?.let { track ->
                        // Force enable every track
                        track.setEnabled(true)
                        // Only video tracks replace remoteVideoTrack. onRemoteStream runs once per
                        // track, so an audio plus video call reports the same stream twice. A
                        // track that arrives with no stream ids skips the callback.
                        Log.d(TAG, "onAddTrack: ${track.kind()} ✅")
                        if (track is VideoTrack) remoteVideoTrack = track
                        streams.firstOrNull()?.let { onRemoteStream(it) }
                    }
                }

                override fun onConnectionChange(
                    state: PeerConnection.PeerConnectionState
                ) {
                    Log.d(TAG, "State: $state")
                    // Receives the enum name, such as "CONNECTED" or "FAILED". This FAILED is the
                    // peer connection state, apart from the ICE state handled above, so one
                    // failure can trigger both an ICE restart and onIceFailed.
                    this@WebRTCManager.onConnectionChange(state.name)
                    if (state ==
                        PeerConnection.PeerConnectionState.FAILED) {
                        onIceFailed()
                    }
                }
            })

        // The factory returns null on failure. This method then only logs, and a later createOffer
        // reports the failure through onError.
        if (peerConnection == null) {
            Log.e(TAG, "❌ PeerConnection NULL!")
            return
        }

        // Audio tracks are added before video ones, so under Unified Plan the audio m-line comes
        // first in the offer.
        localStream?.audioTracks?.forEach {
            peerConnection?.addTrack(it, listOf("local_stream"))
        }
        localStream?.videoTracks?.forEach {
            peerConnection?.addTrack(it, listOf("local_stream"))
        }

        Log.d(TAG, "✅ PeerConnection created")
    }

    // ── SDP Offer/Answer ──────────────────────────────────────────────────────

    fun createOffer(
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit = {}
    ) {
        // Check if peerConnection exists
        if (peerConnection == null) {
            // With no connection, onError gets the literal text "null".
            onError("null")
            return
        }

        // Asks to receive audio and video even when no local track of that kind was added.
        val constraints = MediaConstraints().apply {
            mandatory.add(
                MediaConstraints.KeyValuePair( "OfferToReceiveAudio", "true")
            )
            mandatory.add(
                MediaConstraints.KeyValuePair( "OfferToReceiveVideo", "true")
            )
        }

        peerConnection?.createOffer(
            object : SdpObserver {
                override fun onCreateSuccess(
                    sdp: SessionDescription
                ) {
                    Log.d(TAG, "✅ Offer created")
                    // onSuccess runs right after setLocalDescription starts, without waiting for
                    // it to finish. A failure of that set is only logged by simpleSdp.
                    peerConnection?.setLocalDescription(
                        simpleSdp(), sdp
                    )
                    onSuccess(sdp.description)
                }
                override fun onCreateFailure(e: String) {
                    Log.e(TAG, "Offer: $e")
                    onError(e)
                }
                override fun onSetSuccess() {}
                override fun onSetFailure(e: String) {
                    // Logs only. onError is not called from this path.
                    Log.e(TAG, "Offer local: $e")
                }
            }, constraints
        )
    }

    // Needs a remote offer applied first, so it belongs in setRemoteOffer's onSet. With no
    // connection the ?. call is skipped and neither callback runs.
    fun createAnswer(
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit = {}
    ) {
        val constraints = MediaConstraints().apply {
            mandatory.add(
                MediaConstraints.KeyValuePair( "OfferToReceiveAudio", "true")
            )
            mandatory.add(
                MediaConstraints.KeyValuePair( "OfferToReceiveVideo", "true")
            )
        }

        peerConnection?.createAnswer(
            object : SdpObserver {
                override fun onCreateSuccess(
                    sdp: SessionDescription
                ) {
                    Log.d(TAG, "✅ Answer created")
                    // As in createOffer, the answer text goes to onSuccess without waiting for the
                    // local set to finish.
                    peerConnection?.setLocalDescription(
                        simpleSdp(), sdp
                    )
                    onSuccess(sdp.description)
                }
                override fun onCreateFailure(e: String) {
                    Log.e(TAG, "Answer: $e")
                    onError(e)
                }
                override fun onSetSuccess() {}
                override fun onSetFailure(e: String) {
                    Log.e(TAG, "Answer local: $e")
                }
            }, constraints
        )
    }

    // On success it sets the flag, flushes buffered candidates, then calls onSet, so those
    // candidates are in place before an answer is made. On failure it only logs, and onSet never
    // runs.
    fun setRemoteOffer(
        sdpString: String,
        onSet: () -> Unit = {}
    ) {
        peerConnection?.setRemoteDescription(
            object : SdpObserver {
                override fun onSetSuccess() {
                    Log.d(TAG, "Remote offer ✅")
                    remoteDescriptionSet = true
                    flushPendingIceCandidates()
                    onSet()
                }
                override fun onSetFailure(e: String) {
                    Log.e(TAG, "setRemoteOffer: $e")
                }
                override fun onCreateSuccess(
                    description: SessionDescription?
                ) {}
                override fun onCreateFailure(e: String) {}
            },
            SessionDescription(
                SessionDescription.Type.OFFER, sdpString
            )
        )
    }

    // The caller's side of the exchange: same flag and flush as setRemoteOffer, with no completion
    // callback.
    fun setRemoteAnswer(sdpString: String) {
        peerConnection?.setRemoteDescription(
            object : SdpObserver {
                override fun onSetSuccess() {
                    Log.d(TAG, "Remote answer ✅")
                    remoteDescriptionSet = true
                    flushPendingIceCandidates()
                }
                override fun onSetFailure(e: String) {
                    Log.e(TAG, "setRemoteAnswer: $e")
                }
                override fun onCreateSuccess(
                    description: SessionDescription?
                ) {}
                override fun onCreateFailure(e: String) {}
            },
            SessionDescription(
                SessionDescription.Type.ANSWER, sdpString
            )
        )
    }

    // ── Add ICE with buffering ────────────────────────────────────────────────
    // Trickle ICE: candidates can arrive BEFORE remote description is set
    // This buffers them until setRemoteDescription() is done

    fun addIceCandidate(
        candidate: String,
        sdpMid: String,
        sdpMLineIndex: Int
    ) {
        // An empty candidate string is dropped without buffering.
        if (candidate.isEmpty()) return

        // The constructor takes sdpMid and sdpMLineIndex first and the candidate string last.
        val ice = IceCandidate(sdpMid, sdpMLineIndex, candidate)

        // The lock keeps a candidate from being buffered while the signaling thread flushes.
        synchronized(pendingIceCandidates) {
            // The flag is read under the lock. The SDP callbacks set it before calling flush,
            // which takes the same lock, so each candidate is either flushed or added directly.
            if (remoteDescriptionSet) {
                // Remote description ready — add immediately
                peerConnection?.addIceCandidate(ice)
                Log.d(TAG, "ICE added")
            } else {
                // Buffer until remote description set
                pendingIceCandidates.add(ice)
                Log.d(TAG, "ICE buffered: ${pendingIceCandidates.size}")
            }
        }
    }

    // Adds buffered candidates in arrival order, then empties the list. If peerConnection is null
    // they are discarded by the clear.
    private fun flushPendingIceCandidates() = synchronized(pendingIceCandidates) {
        Log.d(TAG, "Flushing ${pendingIceCandidates.size} ICE")
        pendingIceCandidates.forEach {
            peerConnection?.addIceCandidate(it)
        }
        pendingIceCandidates.clear()
    }

    // ── Controls ──────────────────────────────────────────────────────────────

    fun setMicMuted(muted: Boolean) {
        // Disabling keeps the track and its sender in place, and a disabled audio track sends
        // silence. Muted true gives enabled false.
        localAudioTrack?.setEnabled(!muted)
    }

    fun setCameraEnabled(enabled: Boolean) {
        // A disabled video track sends black frames while the camera keeps capturing. switchCamera
        // still works.
        localVideoTrack?.setEnabled(enabled)
    }

    // Each call, speaker on or off, also sets communication mode again and raises the voice call
    // stream to its maximum volume. Flag 0 shows no volume UI.
    fun setLoudspeaker(loudspeaker: Boolean) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        am.isSpeakerphoneOn = loudspeaker
        val maxVol = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVol, 0)
        Log.d(TAG, "Speaker: $loudspeaker Vol: $maxVol")
    }

    fun switchCamera() {
        // The null handler means the outcome of the switch is not reported.
        videoCapturer?.switchCamera(null)
    }

    // ── Dispose ───────────────────────────────────────────────────────────────

    fun dispose() {
        // Capture stops before the capturer, stream, source and helper are disposed. The
        // connection is closed before it is disposed, the factory goes after the connection, and
        // the EGL base goes last since the others use it. One exception skips every later step and
        // is only logged. If init never assigned factory, the run stops there and rootEglBase is
        // not released.
        try {
            pendingIceCandidates.clear()
            // Resets buffering state so no stale candidates or flag survive teardown.
            remoteDescriptionSet = false
            videoCapturer?.stopCapture()
            videoCapturer?.dispose()
            localStream?.dispose()
            videoSource?.dispose()
            surfaceTextureHelper?.dispose()
            peerConnection?.close()
            peerConnection?.dispose()
            factory.dispose()
            rootEglBase.release()
            Log.d(TAG, "Disposed ✅")
        } catch (e: Exception) {
            Log.e(TAG, "Dispose: ${e.message}")
        }
    }

    // Lets outside views and renderers share the same EGL context used for capture and decoding.
    val eglBaseContext: EglBase.Context get() = rootEglBase.eglBaseContext

    // ── Simple SDP Observer ───────────────────────────────────────────────────

    private fun simpleSdp(): SdpObserver {
        // Builds a fresh observer on each call. It is used only for setLocalDescription, so it
        // logs set success or failure and leaves the create callbacks empty.
        return object : SdpObserver {
            override fun onSetSuccess() {
                Log.d(TAG, "SDP ✅")
            }
            override fun onSetFailure(e: String) {
                Log.e(TAG, "SDP failed: $e")
            }
            override fun onCreateSuccess(
                description: SessionDescription?
            ) {}
            override fun onCreateFailure(e: String) {}
        }
    }
}
