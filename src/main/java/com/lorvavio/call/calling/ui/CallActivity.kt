/*
 * Runs one audio or video call on screen. It reads the call parameters from the launching intent,
 * then sets up audio routing, a WebRTC peer connection, a signalling socket and the controls. The
 * caller announces the call and sends an SDP offer once the other side accepts; the callee builds
 * its peer connection, accepts, and answers the incoming offer; both sides exchange ICE candidates
 * through the socket. When the peer connection reports CONNECTED, the status text gives way to a
 * running timer. For video, the local preview then moves into a draggable corner window that can
 * be tapped to swap with the remote view. Back shrinks the call into system picture-in-picture or,
 * if that is refused, a custom floating window; endCall is the shared teardown that most ways of
 * finishing the call go through.
 */
package com.lorvavio.call.calling.ui

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Rational
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.lorvavio.call.calling.R
import com.lorvavio.call.calling.audio.AudioDeviceState
import com.lorvavio.call.calling.audio.AudioRouteManager
import com.lorvavio.call.calling.databinding.ActivityCallBinding
import com.lorvavio.call.calling.service.CallService
import com.lorvavio.call.calling.socket.SocketManager
import com.lorvavio.call.calling.utils.PiPHelper
import com.lorvavio.call.calling.webrtc.WebRTCManager
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.VideoTrack
import kotlin.math.abs

class CallActivity : AppCompatActivity() {

    /**
     * Intent extra keys a launcher sets; onCreate finishes at once when EXTRA_BASE_URL is missing
     * or empty, and extractExtras supplies defaults for the rest.
     */
    companion object {
        const val EXTRA_BASE_URL       = "BASE_URL"
        const val EXTRA_MY_USER_ID     = "MY_USER_ID"
        const val EXTRA_TARGET_ID      = "TARGET_ID"
        const val EXTRA_IS_CALLER      = "IS_CALLER"
        const val EXTRA_CALLER_NAME    = "CALLER_NAME"
        const val EXTRA_CALL_TYPE      = "CALL_TYPE"
        const val EXTRA_OPPONENT_IMAGE = "OPPONENT_IMAGE"

        /**
         * Lives in the companion, so it is one flag shared by every CallActivity instance in the
         * process; it turns true when an instance sets up a call and false in endCall or when that
         * instance is destroyed, and isCallActive only reads it.
         */
        private var callActive = false
        fun isCallActive() = callActive
    }

    private lateinit var binding:           ActivityCallBinding
    private lateinit var webrtc:            WebRTCManager
    private lateinit var socket:            SocketManager
    private lateinit var audioRouteManager: AudioRouteManager

    /**
     * Copied from the intent by extractExtras; callType is compared with the exact strings "video"
     * and "audio" throughout the class.
     */
    private var baseUrl          = ""
    private var myUserId         = ""
    private var targetId         = ""
    private var isCaller         = true
    private var callerName       = ""
    private var callType         = "video"
    private var opponentImageUrl = ""

    private var isMuted            = false
    private var isCameraOff        = false
    /**
     * True while the local track is drawn on the large surface and the remote track in the corner
     * window; swapStreams reads it to pick the swap direction and flips it after each swap.
     */
    private var isSwapped          = false
    /**
     * Set on the first CONNECTED report and never reset; it guards the timer start and decides
     * whether the camera button toggles the corner window or the full-screen preview.
     */
    private var callStarted        = false
    /**
     * Marks the instance that ran the full setup in onCreate; onDestroy releases resources only
     * when it is set.
     */
    private var isFullyInitialised = false
    /**
     * Guards endCall, which many paths can reach (declined, failed, busy, remote hang-up,
     * connection failure, end button, floating-window close), so teardown runs once.
     */
    private var isEndingCall       = false

    /**
     * Wall-clock milliseconds at the first CONNECTED; the timer shows the seconds elapsed since
     * then.
     */
    private var callStartTime = 0L
    /**
     * Main-looper handler that runs timerRunnable once per second.
     */
    private val timerHandler  = Handler(Looper.getMainLooper())

    // ─── Lifecycle ────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityCallBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val baseUrlExtra = intent.getStringExtra(EXTRA_BASE_URL) ?: ""
        Log.d("CallActivity", "onCreate | baseUrl='$baseUrlExtra' | isCallActive=${callActive}")

        // Without a base URL the socket has nowhere to connect, so the activity finishes and
        // removes its task before any call resources are created.
        if (baseUrlExtra.isEmpty()) {
            Log.w("CallActivity", "onCreate: no extras — finishing")
            finishAndRemoveTask()
            return
        }

        if (isFullyInitialised) {
            Log.d("CallActivity", "onCreate: already initialised — re-attaching UI only")
            setupUI()
            registerBackHandler()
            return
        }

        // ── First fully-wired instance ──
        isFullyInitialised = true
        // Set before setup starts, so anything asking isCallActive sees the call as soon as this
        // instance begins wiring it.
        callActive         = true

        // Order matters: extractExtras fills callType and the ids that later steps read.
        // setupAudio must come before setupUI, which reads the current audio route. setupWebRTC
        // must come before setupSocket, because the socket callbacks call into webrtc.
        extractExtras()
        setupAudio()
        setupWebRTC()
        setupSocket()
        setupUI()
        registerBackHandler()

        // Starts the companion service with the displayed name once everything is wired; endCall
        // and onDestroy stop it.
        CallService.start(this, callerName)
    }

    /**
     * Reached when returnToCall relaunches with SINGLE_TOP and this instance is already on top; it
     * only logs, so the running call and the values from the original intent stay as they are.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d("CallActivity", "onNewIntent — returning to active call")
    }

    override fun onResume() {
        super.onResume()
        // Coming back to the front removes the custom floating window, so it is not left up beside
        // the full-screen call.
        PiPHelper.dismiss()
    }

    // ─── On PiP mode change ───────────────────────────────────────────────────

    override fun onPictureInPictureModeChanged(
        isInPiPMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPiPMode, newConfig)
        // In the small system window only the remote video is kept: the remote surface is raised,
        // and both overlays and the local corner preview are hidden.
        if (isInPiPMode) {
            binding.remoteSurfaceView.setZOrderOnTop(true)
            binding.controlsOverlay.visibility     = View.GONE
            binding.infoOverlay.visibility         = View.GONE
            binding.pipSurfaceContainer.visibility = View.GONE
        } else {
            binding.remoteSurfaceView.setZOrderOnTop(false)
            binding.controlsOverlay.visibility     = View.VISIBLE
            binding.infoOverlay.visibility         = View.VISIBLE
            // The local preview comes back only in a connected video call with the camera on,
            // matching the camera button's rules.
            binding.pipSurfaceContainer.visibility =
                if (callType == "video" && callStarted && !isCameraOff) View.VISIBLE else View.GONE
        }
    }

    /**
     * Called when the user moves away from the activity, for example with Home.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Android 8.0+: enter PiP when the user leaves the activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Asks for a portrait 9:16 window. Any exception is swallowed, so on failure the
            // activity just goes to the background with no custom floating window, unlike
            // minimiseToFloatingWindow.
            try {
                val params = PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(9, 16))
                    .build()
                enterPictureInPictureMode(params)
            } catch (_: Exception) {}
        }
    }
    // ─── Back gesture / back button → PiP ────────────────────────────────────

    override fun onBackPressed() {
        // Both this override and the dispatcher callback send back presses to
        // minimiseToFloatingWindow, so back never finishes the call.
        minimiseToFloatingWindow()
    }

    private fun registerBackHandler() {
        // Registered with the activity as lifecycle owner, so the callback goes away with the
        // activity; it is enabled from the start.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                minimiseToFloatingWindow()
            }
        })
    }

    // ─── Unified PiP — backend socket is NEVER touched ───────────────────────

    private fun minimiseToFloatingWindow() {
        // ── Android 8.0+ → native PiP window ──
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val params = PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(9, 16))
                    .build()
                // On success the custom window is skipped. If entering PiP is refused or throws,
                // the code falls through to the floating window below.
                if (enterPictureInPictureMode(params)) return
            } catch (_: Exception) { /* fall through to custom PiP */ }
        }

        // ── Fallback → custom floating window ──
        val remoteTrack = webrtc.remoteVideoTrack
        val eglContext  = webrtc.eglBaseContext

        // Used below API 26, or when system picture-in-picture fails. The window gets the current
        // remote track, which may still be null, plus the EGL context. onClose runs endCall(null),
        // a teardown with no toast that, unlike the end button, emits no call-end event first;
        // onExpand goes through returnToCall.
        PiPHelper.showFloatingWindow(
            context       = this,
            remoteTrack   = remoteTrack,
            eglContext    = eglContext,
            onClose       = { endCall(null) },
            onExpand      = { returnToCall() },
        )
        // Sends the whole task to the back so the floating window stays over whatever comes to the
        // front; the call itself keeps running.
        moveTaskToBack(true)
    }

    // Brings the running call back to the front from the floating window
    private fun returnToCall() {
        // Removes the floating window before bringing the activity forward, the same step onResume
        // performs.
        PiPHelper.dismiss()
        // With SINGLE_TOP, an existing CallActivity on top of its task gets onNewIntent instead of
        // a second copy being made. This intent carries no extras, so any new instance created
        // from it finds no base URL and finishes at once in onCreate.
        val intent = Intent(this, CallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        startActivity(intent)
    }

    // ─── Extract Intent Extras ────────────────────────────────────────────────

    private fun extractExtras() {
        baseUrl          = intent.getStringExtra(EXTRA_BASE_URL)    ?: ""
        myUserId         = intent.getStringExtra(EXTRA_MY_USER_ID)  ?: ""
        targetId         = intent.getStringExtra(EXTRA_TARGET_ID)   ?: ""
        // A missing role defaults to caller, and a missing display name falls back to the target
        // id.
        isCaller         = intent.getBooleanExtra(EXTRA_IS_CALLER, true)
        callerName       = intent.getStringExtra(EXTRA_CALLER_NAME) ?: targetId
        callType         = intent.getStringExtra(EXTRA_CALL_TYPE)   ?: "video"
        opponentImageUrl = intent.getStringExtra(EXTRA_OPPONENT_IMAGE) ?: ""
        binding.tvCallerName.text = callerName
        // Status shown before the socket connects; onSocketConnected and the connection callbacks
        // overwrite it.
        binding.tvCallStatus.text = if (isCaller) "Calling…" else "Connecting…"

        // Audio calls hide both video surfaces and both control rows, and show the opponent's
        // picture instead.
        if (callType == "audio") {
            binding.remoteSurfaceView.visibility = View.GONE
            binding.localSurfaceView.visibility  = View.GONE
            binding.rlControlTop.visibility   = View.GONE
            binding.llControls.visibility     = View.GONE
            binding.ivOpponentImage.visibility  = View.VISIBLE

            // An empty URL skips loading and leaves the image view as the layout defines it.
            // Otherwise the placeholder shows while loading and also replaces a failed load,
            // cropped to a circle.
            if (opponentImageUrl.isNotEmpty()) {
                Glide.with(this)
                    .load(opponentImageUrl)
                    .apply(
                        RequestOptions().placeholder(R.drawable.android_user).error(R.drawable.android_user).circleCrop()
                    )
                    .into(binding.ivOpponentImage)
            }
        }
    }

    private fun setupAudio() {
        // Routing is told whether this is a video call. Route changes are posted to the main
        // thread because onAudioDeviceChanged updates views.
        audioRouteManager = AudioRouteManager(
            context      = this,
            isVideoCall  = callType == "video",
            onAudioDeviceChanged = { newState ->
                runOnUiThread { onAudioDeviceChanged(newState) }
            }
        )
        audioRouteManager.start()
    }

    // ─── Setup Socket ─────────────────────────────────────────────────────────

    private fun setupSocket() {
        // Connects with this user's id: onSocketConnected runs on success, and errors appear as a
        // toast on the main thread.
        socket = SocketManager(baseUrl)
        socket.connect(
            userId = myUserId,
            onConnected = { onSocketConnected() },
            onError = { msg -> runOnUiThread { toast("Server error: $msg") } },
        )
    }

    private fun onSocketConnected() {
        // Caller path, in order: announce the call, show Ringing, then wait for call_accepted
        // before doing any WebRTC negotiation.
        if (isCaller) {
            socket.emitCallInitiate(myUserId, targetId, callType)
            runOnUiThread { binding.tvCallStatus.text = "Ringing…" }

            // The peer connection and the offer, sent as {type:"offer", sdp}, are created only
            // here, so nothing is negotiated until the callee accepts.
            socket.onCallAccepted { _ ->
                Log.d("CallActivityLOGS", "✅ call_accepted — creating peer connection")
                runOnUiThread {
                    binding.tvCallStatus.text = "Connecting…"
                    webrtc.createPeerConnection()
                    webrtc.createOffer(
                        onSuccess = { sdp ->
                            Log.d("CallActivityLOGS", "✅ Offer sending to $targetId")
                            val sdpJson = JSONObject()
                                .put("type", "offer")
                                .put("sdp", sdp)
                            socket.emitWebRtcOffer(targetId, sdpJson)
                        },
                        onError = { err ->
                            Log.e("CallActivityLOGS", "❌ Offer: $err")
                        },
                    )
                }
            }

            // The answer's sdp field may be a nested object or a plain string; parseSdp reduces
            // both to the SDP text before it is applied.
            socket.onWebRtcAnswer { data ->
                Log.d("CallActivityLOGS", "✅ Answer received")

                val sdpObj = data.get("sdp")

                // extract actual SDP string
                val sdpString = parseSdp(sdpObj)

                webrtc.setRemoteAnswer(sdpString)
            }

            // Each rejection from the server ends the call with its own toast message.
            socket.onCallDeclined { runOnUiThread { endCall("Call declined") } }
            socket.onCallFailed   { runOnUiThread { endCall("Call failed") } }
            socket.onCallBusy     { runOnUiThread { endCall("User is busy") } }

        } else {
            // ── Callee path ───────────────────────────────────────
            runOnUiThread {
                // The callee builds its peer connection right away, ahead of the accept sent
                // below.
                webrtc.createPeerConnection()
            }
            // The accept goes out 300 ms later on the main looper. The caller creates its offer
            // only after receiving the accept, so the delay lets createPeerConnection, queued just
            // above, run first.
            Handler(Looper.getMainLooper()).postDelayed({
                socket.emitCallAccept(targetId, myUserId)
                Log.d("CallActivityLOGS", "✅ call_accept sent")
                runOnUiThread {
                    binding.tvCallStatus.text = "Connecting…"
                }
            }, 300)

            socket.onWebRtcOffer { data ->
                Log.d("CallActivityLOGS", "✅ Offer received")

                val sdpObj = data.get("sdp")
                val sdpString = parseSdp(sdpObj)

                // The answer goes back to the sender id carried in the offer when present,
                // otherwise to targetId.
                val senderId = data.optString("senderId").takeIf { it.isNotEmpty() }
                    ?: targetId   // fallback to callerId

                // createAnswer is called only from the completion callback of setRemoteOffer,
                // because an answer can be built only once the remote offer is set.
                webrtc.setRemoteOffer(sdpString) {
                    webrtc.createAnswer(
                        onSuccess = { sdp ->
                            Log.d("CallActivityLOGS", "✅ Answer sending to $senderId")

                            val sdpJson = JSONObject()
                                .put("type", "answer")
                                .put("sdp", sdp)

                            socket.emitWebRtcAnswer(senderId, sdpJson)
                        },
                        onError = { err ->
                            Log.e("CallActivityLOGS", "❌ Answer: $err")
                        },
                    )
                }
            }
        }

        // Shared by both roles. A candidate arrives either nested as {candidate:{candidate,
        // sdpMid, sdpMLineIndex}} or flat with the same keys at the top level; a missing sdpMid or
        // index defaults to "0" or 0.
        socket.onIceCandidate { data ->
            Log.d("CallActivityLOGS", "📥 RAW ICE: $data")

            try {
                // Candidate may be nested under "candidate"
                val candidateObj = data.optJSONObject("candidate")
                val candidate: String
                val sdpMid: String
                val sdpMLineIndex: Int

                if (candidateObj != null) {
                    candidate     = candidateObj.optString("candidate", "")
                    sdpMid        = candidateObj.optString("sdpMid", "0")
                    sdpMLineIndex = candidateObj.optInt("sdpMLineIndex", 0)
                } else {
                    // fallback: flat structure
                    candidate     = data.optString("candidate", "")
                    sdpMid        = data.optString("sdpMid", "0")
                    sdpMLineIndex = data.optInt("sdpMLineIndex", 0)
                }

                // An empty candidate string, or one reading as the text "null", is dropped rather
                // than passed on; any exception while parsing is logged and the candidate ignored.
                if (candidate.isNotEmpty() && candidate != "null") {
                    webrtc.addIceCandidate(candidate, sdpMid, sdpMLineIndex)
                } else {
                    Log.e("CallActivityLOGS", "❌ Empty ICE candidate — skipping")
                }

            } catch (e: Exception) {
                Log.e("CallActivityLOGS", "ICE error: ${e.message}")
            }
        }

        // A remote hang-up ends the call with the server's reason, or with "Call ended" when none
        // is given.
        socket.onCallEnded { data ->
            runOnUiThread { endCall(data.optString("reason", "Call ended")) }
        }
    }

    /**
     * Example: {"type":"answer","sdp":"v=0…"} yields "v=0…". A JSONObject without an sdp key
     * yields its whole JSON text, a String passes through, and null or any other type yields "".
     */
    private fun parseSdp(sdpObj: Any?): String {
        return when (sdpObj) {
            is JSONObject -> sdpObj.optString("sdp", sdpObj.toString())
            is String     -> sdpObj
            else          -> ""
        }
    }

    private fun setupWebRTC() {
        // Callbacks that change views are posted to the main thread; onIceCandidate is not, and
        // sendIceCandidate only builds JSON and emits it.
        webrtc = WebRTCManager(
            context = this,
            onLocalStream = { stream ->
                runOnUiThread {
                    Log.d("CallActivity", "Local stream received")
                    // Before connecting, the first local video track fills the large surface as a
                    // preview; audio calls attach nothing.
                    if (callType == "video") {
                        stream.videoTracks.firstOrNull()?.addSink(binding.localSurfaceView)
                        binding.localSurfaceView.visibility = View.VISIBLE
                    }
                }
            },
            onRemoteStream = { stream ->
                Log.d("CallActivity", "✅ onRemoteStream")

                runOnUiThread {

                    // 🔊 Audio
                    stream.audioTracks.forEach { it.setEnabled(true) }

                    // 🎥 Video only for video call
                    if (callType == "video") {
                        // All remote audio tracks were enabled above. For video, only the first
                        // remote video track is shown, and a stream without one leaves the layout
                        // unchanged.
                        val track = stream.videoTracks.firstOrNull()
                        if (track != null) {
                            switchToConnectedLayout(track)
                        }
                    }
                }
            },
            onIceCandidate = { candidate ->
                sendIceCandidate(candidate)
            },
            onConnectionChange = { state ->
                runOnUiThread {
                    Log.d("CallActivity", "Connection: $state")
                    // Only these three state names act, and any other reported state is ignored.
                    // CONNECTED can come again after a reconnect, and onCallConnected ignores
                    // repeats.
                    when (state) {
                        "CONNECTED"    -> onCallConnected()
                        "DISCONNECTED" -> binding.tvCallStatus.text = "Reconnecting…"
                        "FAILED"       -> endCall("Connection lost")
                    }
                }
            },
        )

        // The two local renderers and the remote one are all initialised before capture starts,
        // since later steps move tracks among all three.
        webrtc.init()
        webrtc.initLocalVideoRenderer(binding.localSurfaceView)
        webrtc.initRemoteVideoRenderer(binding.remoteSurfaceView)
        webrtc.initLocalVideoRenderer(binding.localPipView)

        // Surfaces stay hidden until streams arrive: onLocalStream reveals the preview, and
        // switchToConnectedLayout reveals the remote surface and the corner window.
        binding.localSurfaceView.visibility  = View.INVISIBLE
        binding.remoteSurfaceView.visibility = View.INVISIBLE
        binding.pipSurfaceContainer.visibility   = View.GONE

        // Video capture starts only for video calls; audio is always captured.
        webrtc.startLocalStream(video = callType == "video", audio = true)
    }

    /**
     * The drag state lives in locals captured by the listener, so it carries over from one touch
     * event to the next.
     */
    private fun setupDraggablePip() {
        var dX = 0f; var dY = 0f
        var downRawX = 0f; var downRawY = 0f

        binding.pipSurfaceContainer.setOnTouchListener { view, event ->
            when (event.action) {
                // dX and dY hold the offset between the finger and the view's corner, so the view
                // follows the finger without jumping.
                MotionEvent.ACTION_DOWN -> {
                    dX = view.x - event.rawX
                    dY = view.y - event.rawY
                    downRawX = event.rawX
                    downRawY = event.rawY
                }
                MotionEvent.ACTION_UP -> {
                    val distX = abs(event.rawX - downRawX)
                    val distY = abs(event.rawY - downRawY)
                    // A release within 8 px of the press on both axes counts as a tap and swaps
                    // the streams; anything farther is a drag and snaps to a side.
                    if (distX < 8f && distY < 8f) {
                        swapStreams()
                    } else {
                        // Snap to nearest horizontal edge
                        val parent    = view.parent as View
                        val pW        = parent.width.toFloat()
                        val ctrX      = view.x + view.width / 2f
                        val snapRight = ctrX >= pW / 2f
                        // Example: parent 1080 px wide and a 300 px view at x 550 give a centre of
                        // 700, which is at least 540, so the view animates to 1080 − 300 − 16 =
                        // 764. A centre left of 540 goes to x 16. The vertical position is kept.
                        val targetX   = if (snapRight) pW - view.width - 16 else 16f
                        view.animate()
                            .x(targetX)
                            .setDuration(200)
                            .setInterpolator(DecelerateInterpolator())
                            .start()
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    val newX   = event.rawX + dX
                    val newY   = event.rawY + dY
                    val parent = view.parent as View
                    // Each move clamps the view inside its parent; with a 1080 px parent and a 300
                    // px view, x stays between 0 and 780.
                    val maxX   = parent.width  - view.width
                    val maxY   = parent.height - view.height
                    view.x = newX.coerceIn(0f, maxX.toFloat())
                    view.y = newY.coerceIn(0f, maxY.toFloat())
                }
            }
            // Returning true consumes every event, so taps reach swapStreams only through the
            // distance check above.
            true
        }
    }

    // ─── Switch to connected layout ───────────────────────────────────────────

    private fun switchToConnectedLayout(remoteTrack: VideoTrack) {

        // The remote surface is cleared before the remote track is attached, so no old frame
        // shows.
        binding.remoteSurfaceView.clearImage()
        remoteTrack.addSink(binding.remoteSurfaceView)
        binding.remoteSurfaceView.visibility = View.VISIBLE

        // After the 300 ms fade, the local track leaves the full-screen renderer and moves to the
        // corner renderer. Alpha is reset to 1, so the hidden surface is not left transparent.
        binding.localSurfaceView.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction {

                // 🔥 STOP fullscreen rendering
                webrtc.localVideoTrack?.removeSink(binding.localSurfaceView)
                binding.localSurfaceView.clearImage()

                binding.localSurfaceView.visibility = View.GONE
                binding.localSurfaceView.alpha = 1f

                // ✅ Prepare PiP renderer
                binding.localPipView.setZOrderMediaOverlay(true)

                // Move the local track to the PiP renderer
                webrtc.localVideoTrack?.addSink(binding.localPipView)

                // The container fades in from alpha 0 over 250 ms; setZOrderMediaOverlay above
                // places the corner surface over the remote surface.
                binding.pipSurfaceContainer.visibility = View.VISIBLE
                binding.pipSurfaceContainer.alpha = 0f
                binding.pipSurfaceContainer.animate()
                    .alpha(1f)
                    .setDuration(250)
                    .start()
            }
            .start()
    }

    // ─── Setup UI ─────────────────────────────────────────────────────────────

    private fun setupUI() {
        // Syncs the speaker button with whatever route is already active, before any route change
        // arrives.
        onAudioDeviceChanged(audioRouteManager.getCurrentState())
        setupDraggablePip()

        binding.btnEndCall.setOnClickListener {
            // emitCallEnd always gets the caller's id first and the callee's second, whichever
            // side presses; endCall then tears down locally.
            if (isCaller) socket.emitCallEnd(myUserId, targetId)
            else          socket.emitCallEnd(targetId, myUserId)
            endCall(null)
        }

        // Mute state is kept here and pushed to webrtc, and the icon follows it.
        binding.btnMute.setOnClickListener {
            isMuted = !isMuted
            webrtc.setMicMuted(isMuted)
            binding.btnMute.setImageResource(
                if (isMuted) R.drawable.ic_mic_off else R.drawable.ic_mic_on
            )
        }

        binding.btnCamera.setOnClickListener {
            isCameraOff = !isCameraOff
            webrtc.setCameraEnabled(!isCameraOff)
            binding.btnCamera.setImageResource(
                if (isCameraOff) R.drawable.ic_camera_off else R.drawable.ic_camera_on
            )

            // After connection, the camera button fades the corner window out or in over 200 ms.
            // Before connection, it hides or shows the full-screen preview instead.
            if (callStarted) {
                if (isCameraOff) {
                    binding.pipSurfaceContainer.animate()
                        .alpha(0f).setDuration(200)
                        .withEndAction { binding.pipSurfaceContainer.visibility = View.GONE }
                        .start()
                } else {
                    binding.pipSurfaceContainer.visibility = View.VISIBLE
                    binding.pipSurfaceContainer.animate()
                        .alpha(1f).setDuration(200).start()
                }
            } else {
                binding.localSurfaceView.visibility =
                    if (isCameraOff) View.INVISIBLE else View.VISIBLE
            }
        }

        binding.btnFlip.setOnClickListener { webrtc.switchCamera() }

        // toggleSpeaker returns the new route, which updates the icon at once; the button is
        // disabled while Bluetooth or wired headphones are active.
        binding.btnSpeaker.setOnClickListener {
            val newState = audioRouteManager.toggleSpeaker()
            onAudioDeviceChanged(newState)
        }
    }

    private fun sendIceCandidate(candidate: IceCandidate) {
        // Flat JSON with the candidate's SDP line, mid and index, using the same keys the
        // receiving handler reads in its flat fallback; it is sent to targetId.
        val json = JSONObject().apply {
            put("candidate",     candidate.sdp)
            put("sdpMid",        candidate.sdpMid)
            put("sdpMLineIndex", candidate.sdpMLineIndex)
        }
        socket.emitIceCandidate(targetId, json)
    }

    private fun swapStreams() {
        // Needs both tracks, so a tap before the remote track exists does nothing.
        val localTrack  = webrtc.localVideoTrack ?: return
        val remoteTrack = webrtc.remoteVideoTrack ?: return

        // Fade out both before swapping
        binding.remoteSurfaceView.animate().alpha(0f).setDuration(200).start()
        // The swap runs when the corner container's 200 ms fade ends, while the remote surface
        // fades at the same time. Each track is removed from one renderer, which is cleared,
        // before it is added to the other.
        binding.pipSurfaceContainer.animate().alpha(0f).setDuration(200).withEndAction {
            if (!isSwapped) {
                localTrack.removeSink(binding.localPipView)
                binding.localPipView.clearImage()

                localTrack.addSink(binding.remoteSurfaceView)

                remoteTrack.removeSink(binding.remoteSurfaceView)
                binding.remoteSurfaceView.clearImage()

                remoteTrack.addSink(binding.localPipView)

                // Local video is mirrored wherever it is drawn: the large surface when swapped,
                // the corner otherwise.
                binding.remoteSurfaceView.setMirror(true)
                binding.localPipView.setMirror(false)

            } else {
                localTrack.removeSink(binding.remoteSurfaceView)
                binding.remoteSurfaceView.clearImage()

                localTrack.addSink(binding.localPipView)

                remoteTrack.removeSink(binding.localPipView)
                binding.localPipView.clearImage()

                remoteTrack.addSink(binding.remoteSurfaceView)

                binding.remoteSurfaceView.setMirror(false)
                binding.localPipView.setMirror(true)
            }

            // The flag flips only after the sinks have moved; then both views fade back in.
            isSwapped = !isSwapped
            binding.remoteSurfaceView.animate().alpha(1f).setDuration(200).start()
            binding.pipSurfaceContainer.animate().alpha(1f).setDuration(200).start()
        }.start()
    }

    /**
     * Maps the route to the speaker button. Loudspeaker and earpiece keep it enabled with their
     * own icons, while Bluetooth and wired headphones disable and dim it.
     */
    private fun onAudioDeviceChanged(state: AudioDeviceState) {
        when (state) {
            AudioDeviceState.SPEAKER -> {
                // Loudspeaker is ON — show active speaker icon, controls enabled
                binding.btnSpeaker.setImageResource(R.drawable.ic_speaker)
                binding.btnSpeaker.isEnabled = true
                binding.btnSpeaker.alpha     = 1f
            }
            AudioDeviceState.EARPIECE -> {
                // Earpiece is active — show normal earpiece icon, controls enabled
                binding.btnSpeaker.setImageResource(R.drawable.ic_earpiece)
                binding.btnSpeaker.isEnabled = true
                binding.btnSpeaker.alpha     = 1f
            }
            AudioDeviceState.BLUETOOTH,
            AudioDeviceState.WIRED_HEADPHONE -> {
                // External device in use — speaker locked, show the external device's own icon
                // so the user knows which device audio is coming from
                val deviceIcon = when (state) {
                    AudioDeviceState.BLUETOOTH       -> R.drawable.ic_bluetooth
                    AudioDeviceState.WIRED_HEADPHONE -> R.drawable.ic_headphone
                    else                             -> R.drawable.ic_earpiece
                }
                binding.btnSpeaker.setImageResource(deviceIcon)
                binding.btnSpeaker.isEnabled = false
                // Dim the button so user knows it's disabled while external device is active
                binding.btnSpeaker.alpha     = 0.4f
            }
        }
    }

    // ─── Call connected ───────────────────────────────────────────────────────

    private fun onCallConnected() {
        // CONNECTED can be reported more than once, so the start time and timer are set only the
        // first time.
        if (callStarted) return
        callStarted   = true
        callStartTime = System.currentTimeMillis()
        runOnUiThread {
            binding.tvCallStatus.text = ""
            binding.tvTimer.visibility = View.VISIBLE
            timerHandler.post(timerRunnable)
        }
    }

    /**
     * Reschedules itself every second until removeCallbacks in endCall or onDestroy. Example: 125
     * s elapsed shows "02:05", and 3725 s shows "62:05", since minutes are never split into hours.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            val elapsed = (System.currentTimeMillis() - callStartTime) / 1000
            binding.tvTimer.text = "%02d:%02d".format(elapsed / 60, elapsed % 60)
            timerHandler.postDelayed(this, 1000)
        }
    }

    // ─── End Call ─────────────────────────────────────────────────────────────

    private fun endCall(reason: String?) {
        // The flag is set first, so a second trigger such as a call_ended arriving during teardown
        // returns at once.
        if (isEndingCall) return
        isEndingCall = true

        // Cleared early, so isCallActive reports false before the activity has finished.
        callActive = false

        timerHandler.removeCallbacks(timerRunnable)
        reason?.let { toast(it) }

        PiPHelper.dismiss()
        CallService.stop(this)
        // The isInitialized checks keep teardown from throwing if a lateinit field was never
        // assigned.
        if (::audioRouteManager.isInitialized) audioRouteManager.release()
        if (::webrtc.isInitialized) webrtc.dispose()
        if (::socket.isInitialized) {
            // Listeners are removed before disconnecting, so no socket callback reaches this
            // activity after teardown.
            socket.removeAllListeners()
            socket.disconnect()
        }

        // Finishes the activity and removes its task from the recent list.
        finishAndRemoveTask()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the timer whether or not endCall ran, so timerRunnable does not keep writing to
        // the views of a destroyed activity.
        timerHandler.removeCallbacks(timerRunnable)
        // The instance that set the call up releases it however it is destroyed (ended, or its
        // task swiped away); one finished at once for want of a base URL leaves the running call
        // alone. On the end path, release, dispose and disconnect run twice (once in endCall,
        // again here), so those calls must tolerate being repeated.
        if (isFullyInitialised) {
            if (::audioRouteManager.isInitialized) audioRouteManager.release()
            if (::webrtc.isInitialized) webrtc.dispose()
            if (::socket.isInitialized) socket.disconnect()
            CallService.stop(this)
            callActive = false
        }
    }

    /**
     * Short toast shown in this activity's context.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
