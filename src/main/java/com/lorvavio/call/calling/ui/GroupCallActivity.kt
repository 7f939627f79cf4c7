/*
 * Runs one screen of a mediasoup group call. It reads the call parameters from the launching
 * intent and connects a socket. Once connected, it builds a MediasoupManager whose callbacks add,
 * update and remove participant tiles in a GridLayout through runOnUiThread. Each tile's
 * SurfaceViewRenderer is keyed by socket id in tiles, next to matching maps of video tracks, names
 * and avatars, and every add or remove ends with refreshCount and rebuildLayout. leaveCall tears
 * down in a fixed order: featured renderer, tile sinks, mediasoup, socket, service, tile
 * renderers, then EGL, with releasedRenderers keeping each tile release to a single run.
 */
package com.lorvavio.call.calling.ui

import com.lorvavio.call.calling.R
import com.lorvavio.call.calling.databinding.GroupCallBinding
import com.lorvavio.call.calling.audio.AudioDeviceState
import com.lorvavio.call.calling.audio.AudioRouteManager
import com.lorvavio.call.calling.mediasoup.MediasoupManager
import com.lorvavio.call.calling.service.CallService
import com.lorvavio.call.calling.socket.SocketManager
import com.lorvavio.call.calling.utils.PiPHelper
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.util.Rational
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.bumptech.glide.Glide
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * GroupCallActivity
 * ─────────────────────────────────────────────────────────────────────────────
 * Participant tile renderers live in a flat GridLayout and are never touched
 * when a participant is pinned. Pinning shows the featured card and attaches
 * the pinned participant's track to featuredSurfaceView.
 *
 * Renderer lifecycle:
 *   tile renderers   : init ONCE in addLocalTile() / addRemoteParticipant(),
 *                      released in removeParticipant() / leaveCall()
 *   featured renderer: featuredSurfaceView, init ONCE on the first pin,
 *                      re-used for every pin/unpin (clearImage + addSink).
 */
class GroupCallActivity : AppCompatActivity() {

    /**
     * Intent extra keys read by readExtras; LOCAL_SOCKET_ID is the map key and view tag for this
     * device's own tile in every per-participant map.
     */
    companion object {
        const val EXTRA_BASE_URL     = "BASE_URL"
        const val EXTRA_GROUP_ID     = "GROUP_ID"
        const val EXTRA_MY_USER_ID   = "MY_USER_ID"
        const val EXTRA_VIDEO_TYPE   = "VIDEO_TYPE"
        const val EXTRA_IS_INCOMING  = "IS_INCOMING"
        const val EXTRA_CALLER_NAME  = "CALLER_NAME"
        private const val LOCAL_SOCKET_ID = "__local__"
    }

    private lateinit var binding: GroupCallBinding

    // ── State ─────────────────────────────────────────────────────────────────
    private var baseUrl     = ""
    private var myUserId    = ""
    private var conversationId = ""
    private var callerName  = ""
    private var isVideoCall = true
    private var isIncoming  = false

    private var isMuted     = false

    /**
     * isFullyInitialised is set only after the base URL check passes, and it decides whether
     * onDestroy runs leaveCall; isLeaving makes leaveCall's teardown run once.
     */
    private var isFullyInitialised        = false
    private var isCameraOff               = false
    private var isLeaving                 = false

    // ── WebRTC / Socket ───────────────────────────────────────────────────────
    private var eglBase:            EglBase?         = null
    /**
     * mediasoup stays null until the socket reports a connection, so button handlers reach it with
     * ?. and do nothing to media before then.
     */
    private var mediasoup:          MediasoupManager? = null
    private var socket:             SocketManager?   = null
    private var audioRouteManager:  AudioRouteManager? = null

    // ── Tile renderers (participant grid) ─────────────────────────────────────
    // Each is initialized once in addLocalTile() / addRemoteParticipant()
    // and released in removeParticipant() / leaveCall().
    private val tiles            = mutableMapOf<String, SurfaceViewRenderer>()
    /**
     * Values can be null: for audio calls, for a participant without a video track, or after the
     * before-left callback. safeRemoveSink then skips that entry. tiles.size, not the grid's child
     * count, drives the counter and the layout choice.
     */
    private val videoTracks      = mutableMapOf<String, VideoTrack?>()
    private val participantNames = mutableMapOf<String, String>()
    private val participantAvatars = mutableMapOf<String, String?>()

    // ── Featured renderer (featuredSurfaceView inside the card) ──────────────
    // This ONE renderer is initialized on the first pin, then reused by
    // swapping the VideoSink between tracks on pin/unpin.

    private var pinnedSocketId: String? = null

    // Deferred addSink runnable — held so we can cancel it cleanly
    private var pinRunnable: Runnable? = null

    // ── Screen dimensions ─────────────────────────────────────────────────────
    private var screenW = 0
    private var screenH = 0

    // ─────────────────────────────────────────────────────────────────────────
    // onCreate
    // ─────────────────────────────────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = GroupCallBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // getRealMetrics gives the full display size including system bars; it is captured once
        // per instance, and rebuildLayout and setFeaturedHeight size everything from these two
        // values.
        val dm = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getRealMetrics(dm)
        screenW = dm.widthPixels
        screenH = dm.heightPixels

        val url = intent.getStringExtra(EXTRA_BASE_URL) ?: ""
        // Without a base URL the activity finishes before isFullyInitialised is set, so its
        // onDestroy does not call leaveCall.
        if (url.isEmpty()) { finish(); return }

        // When this reads true, only the button listeners and the back handler are attached again,
        // and no connection or media is started.
        if (isFullyInitialised) {
            setupButtons()
            registerBackHandler()
            return
        }

        // Order matters: readExtras fills the fields the rest use, and initEgl must precede
        // connectSocket because startMediasoup needs eglBase. setupAudio must precede
        // setupButtons, which dereferences audioRouteManager with !!.
        isFullyInitialised = true
        readExtras()
        initEgl()
        setupAudio()
        connectSocket()
        setupButtons()
        registerBackHandler()
        CallService.start(this, callerName.ifEmpty { "Group Call" }, true)
    }

    // ─────────────────────────────────────────────────────────────────────────
    private fun readExtras() {
        // Missing extras fall back to empty strings, a video call and an outgoing call;
        // refreshCount then shows 0 because no tile exists yet.
        baseUrl        = intent.getStringExtra(EXTRA_BASE_URL)     ?: ""
        myUserId       = intent.getStringExtra(EXTRA_MY_USER_ID)   ?: ""
        conversationId = intent.getStringExtra(EXTRA_GROUP_ID)     ?: ""
        callerName     = intent.getStringExtra(EXTRA_CALLER_NAME)  ?: ""
        isVideoCall    = intent.getBooleanExtra(EXTRA_VIDEO_TYPE,   true)
        isIncoming     = intent.getBooleanExtra(EXTRA_IS_INCOMING,  false)
        binding.tvGroupName.text = callerName.ifEmpty { "Group Call" }
        refreshCount()
    }

    private fun initEgl() {
        // A failed EGL context leaves eglBase null; startMediasoup then returns without creating
        // media, and no tile is ever built.
        try { eglBase = EglBase.create() }
        catch (e: Exception) { Log.e("GroupCall", "EGL init: ${e.message}") }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Socket + Mediasoup
    // ─────────────────────────────────────────────────────────────────────────
    private fun connectSocket() {
        // On connect, only a call this device started emits the start event before joining media;
        // incoming calls go straight to startMediasoup. Connection errors appear as a toast on the
        // UI thread.
        socket = SocketManager(baseUrl)
        socket!!.connect(
            userId = myUserId,
            onConnected = {
                if (!isIncoming) emitGroupCallStart()
                startMediasoup()
            },
            onError = { e -> runOnUiThread { toast("Connection failed: $e") } }
        )
    }

    private fun emitGroupCallStart() {
        val sock = socket?.socket ?: return
        // The payload carries caller id, conversation id and a call type of video or audio taken
        // from isVideoCall.
        sock.emit("group_call_initiate", JSONObject().apply {
            put("callerId",       myUserId)
            put("conversationId", conversationId)
            put("callType",       if (isVideoCall) "video" else "audio")
        })
    }

    private fun startMediasoup() {
        val egl = eglBase ?: return
        // The socket is non-null here because connectSocket assigned it before calling connect.
        val sock = socket!!

        mediasoup = MediasoupManager(
            context         = this,
            socket          = sock,
            groupId         = conversationId,
            myUserId        = myUserId,
            eglContext      = egl.eglBaseContext,

            onNewParticipant = { id, displayName, avatar, videoTrack, audioTrack ->
                runOnUiThread {
                    // A null display name becomes empty, which addRemoteParticipant does not
                    // store, so the tile falls back to a numbered User label.
                    addRemoteParticipant(id, displayName.orEmpty(), avatar, videoTrack, audioTrack)
                }
            },
            onBeforeParticipantLeft = { id ->
                // Only update the track reference
                videoTracks[id] = null
            },
            onParticipantLeft = { id ->
                runOnUiThread { removeParticipant(id) }
            },
            onTransportsReady = { onReady() },
            onRemoteCameraToggled = { socketId, enabled ->
                runOnUiThread { updateTileCameraState(socketId, enabled) }
            }
        )
        // initialize runs before joinRoom; onTransportsReady later triggers onReady. The
        // before-left callback nulls the stored track directly, without runOnUiThread, so a
        // removeParticipant that runs after it finds no track for that id.
        mediasoup!!.initialize()
        mediasoup?.joinRoom()
    }

    private fun onReady() {
        // produceLocalMedia comes first because addLocalTile reads mediasoup.localVideoTrack; the
        // tile itself is built on the UI thread.
        mediasoup?.produceLocalMedia(video = isVideoCall, audio = true)
        runOnUiThread { addLocalTile() }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Local tile
    // ─────────────────────────────────────────────────────────────────────────
    private fun addLocalTile() {
        // A second transports-ready event cannot add a duplicate local tile, and without EGL no
        // renderer can be initialised.
        if (tiles.containsKey(LOCAL_SOCKET_ID)) return
        val egl = eglBase ?: return

        // Inflated with no parent, so the card carries no parent layout params; rebuildLayout
        // assigns GridLayout params after it is added.
        val tile = layoutInflater.inflate(R.layout.group_call_card, null, false)  // null parent
        val renderer = tile.findViewById<SurfaceViewRenderer>(R.id.svVideoTile)
        val avatarBg = tile.findViewById<View>(R.id.placeholderBg)
        val tvName   = tile.findViewById<TextView>(R.id.tvTileName)
        val ivAvatar = tile.findViewById<ImageView>(R.id.ivTileAvatar)
        val tvAvatarName = tile.findViewById<TextView>(R.id.tvTileName_show)

        // Video calls mirror the local preview and show the You label over the video. Audio calls
        // hide the renderer, never initialise it, and show the placeholder avatar instead.
        if (isVideoCall) {
            try {
                renderer.init(egl.eglBaseContext, null)
                renderer.setMirror(true)
                renderer.setEnableHardwareScaler(true)
                renderer.setZOrderOnTop(false)
                renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            } catch (e: Exception) {
                Log.e("GroupCall", "Local tile renderer init: ${e.message}")
                // If init throws, the tile is dropped before being stored or added, so no local
                // tile appears and the counter is unchanged.
                return
            }
            val local = mediasoup?.localVideoTrack
            local?.setEnabled(true)
            local?.addSink(renderer)
            videoTracks[LOCAL_SOCKET_ID] = local
            renderer.visibility = View.VISIBLE
            avatarBg.visibility = View.GONE
            tvName.visibility   = View.VISIBLE
            tvName.text         = "You"
        } else {
            renderer.visibility = View.GONE
            avatarBg.visibility = View.VISIBLE
            tvName.visibility   = View.GONE
            ivAvatar.setImageResource(R.drawable.android_user)
            tvAvatarName.text   = "You"
            videoTracks[LOCAL_SOCKET_ID] = null
        }

        // findTileView and removeParticipant find this view by its tag; the local tile takes no
        // clicks, so it can never be pinned.
        tile.tag           = LOCAL_SOCKET_ID
        tile.setOnClickListener(null)
        tile.isClickable   = false

        tiles[LOCAL_SOCKET_ID]      = renderer
        participantNames[LOCAL_SOCKET_ID] = "You"

        // Insert local tile at position 0 (top-left)
        binding.gridParticipants.addView(tile, 0)
        // The waiting label is hidden once the local tile exists; remote arrivals do not touch it.
        binding.tvWaiting.visibility = View.GONE

        refreshCount()
        rebuildLayout()
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Remote participant
    // ─────────────────────────────────────────────────────────────────────────
    private fun addRemoteParticipant(
        socketId:   String,
        name:       String,
        profilePic: String?,
        videoTrack: VideoTrack?,
        audioTrack: AudioTrack?
    ) {
        // Audio is enabled before any tile check, so a repeated event for a known participant
        // still enables the new audio track.
        audioTrack?.setEnabled(true)

        // Only a real name is stored: an empty name or the literal User keeps whatever name was
        // stored before. The avatar entry is always overwritten, including with null.
        if (name.isNotEmpty() && name != "User") participantNames[socketId] = name
        participantAvatars[socketId] = profilePic

        val existingRenderer = tiles[socketId]

        // A repeated event for a known participant reuses the initialised renderer. In a video
        // call a non-null track is attached and the tile switches to video; otherwise only the
        // name and avatar maps change.
        if (existingRenderer != null) {
            if (isVideoCall && videoTrack != null) {
                videoTrack.addSink(existingRenderer)
                videoTracks[socketId] = videoTrack
                val tile = findTileView(socketId)
                tile?.findViewById<SurfaceViewRenderer>(R.id.svVideoTile)?.let {
                    it.visibility = View.VISIBLE
                }
                tile?.findViewById<TextView>(R.id.tvTileName)?.visibility  = View.VISIBLE
                tile?.findViewById<View>(R.id.placeholderBg)?.visibility   = View.GONE
            }
            return
        }

        // Without EGL no tile is created, but the name and avatar stored above remain in their
        // maps.
        val egl = eglBase ?: return

        val tile = layoutInflater.inflate(R.layout.group_call_card, null, false)  // null parent
        val renderer = tile.findViewById<SurfaceViewRenderer>(R.id.svVideoTile)
        val avatarBg = tile.findViewById<View>(R.id.placeholderBg)
        val tvName   = tile.findViewById<TextView>(R.id.tvTileName)
        val ivAvatar = tile.findViewById<ImageView>(R.id.ivTileAvatar)
        val tvAvatarName = tile.findViewById<TextView>(R.id.tvTileName_show)

        // The fallback label uses the current tile count. With the local tile and one remote tile
        // present, tiles.size is 2, so the newcomer shows User 2.
        val displayName = participantNames[socketId]?.takeIf { it.isNotEmpty() }
            ?: "User ${tiles.size}"

        if (isVideoCall) {
            try {
                renderer.init(egl.eglBaseContext, null)
                renderer.setMirror(false)   // never mirror remote participants
                renderer.setEnableHardwareScaler(true)
                renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            } catch (e: Exception) {
                // A failed init drops the tile silently: no view and no renderer entry, though the
                // audio track was already enabled above.
                return
            }
            videoTrack?.addSink(renderer)
            videoTracks[socketId] = videoTrack
            renderer.visibility = View.VISIBLE
            avatarBg.visibility = View.GONE
            tvName.visibility   = View.VISIBLE
            tvName.text         = displayName
        } else {
            renderer.visibility = View.GONE
            avatarBg.visibility = View.VISIBLE
            tvName.visibility   = View.GONE
            tvAvatarName.text   = displayName
            videoTracks[socketId] = null
            // Avatars are loaded here only for audio calls; in a video call the avatar is drawn
            // later by updateTileCameraState when that participant's camera goes off.
            if (!profilePic.isNullOrEmpty()) {
                Glide.with(this)
                    .load(profilePic)
                    .circleCrop()
                    .placeholder(R.drawable.android_user)
                    .error(R.drawable.android_user)
                    .into(ivAvatar)
            } else {
                ivAvatar.setImageResource(R.drawable.android_user)
            }
        }

        // The view tag, the tiles key and the click closure share the same socket id, which
        // removeParticipant relies on to find and drop every piece.
        tile.tag = socketId
        tiles[socketId] = renderer
        tile.setOnClickListener { onTileClicked(socketId) }

        // Append after existing tiles (local tile already at index 0)
        binding.gridParticipants.addView(tile)

        refreshCount()
        rebuildLayout()
    }

    // ─────────────────────────────────────────────────────────────────────────
    // removeParticipant
    // ─────────────────────────────────────────────────────────────────────────
    private fun removeParticipant(socketId: String) {
        // A pinned participant is unpinned first. Its pending attach is cancelled so it cannot
        // bind a leaving track, and the featured renderer is detached and cleared but stays
        // initialised for the next pin.
        if (pinnedSocketId == socketId) {
            pinRunnable?.let { pinHandler.removeCallbacks(it) }
            pinRunnable = null
            pinnedSocketId = null
            if (featuredRendererReady) {
                safeRemoveSink(videoTracks[socketId], binding.featuredSurfaceView)
                try { binding.featuredSurfaceView.clearImage() } catch (_: Exception) {}
            }
            binding.clFeatured.visibility = View.GONE
            setFeaturedHeight(pinned = false)
        }

        // The sink is removed before release, and safeRelease records the renderer so later
        // teardown skips it.
        val renderer = tiles.remove(socketId)
        val track    = videoTracks[socketId]
        renderer?.let {
            safeRemoveSink(track, it)
            safeRelease(it)
        }
        videoTracks.remove(socketId)
        participantNames.remove(socketId)
        participantAvatars.remove(socketId)

        // The grid is scanned by tag; if no view carries this id, only the maps are cleaned.
        val tile = (0 until binding.gridParticipants.childCount)
            .map { binding.gridParticipants.getChildAt(it) }
            .firstOrNull { it?.tag == socketId }
        tile?.let { binding.gridParticipants.removeView(it) }

        refreshCount()
        rebuildLayout()
    }

    // ─────────────────────────────────────────────────────────────────────────
    // onTileClicked
    // ─────────────────────────────────────────────────────────────────────────
    private fun onTileClicked(socketId: String) {
        // Tapping the pinned tile again unpins it; tapping another remote tile moves the pin.
        if (socketId == LOCAL_SOCKET_ID) return
        if (pinnedSocketId == socketId) { clearPin(); return }
        pinParticipant(socketId)
    }

    // ─────────────────────────────────────────────────────────────────────────
    // pinParticipant
    //
    // The featured featuredSurfaceView lives INSIDE the card and is reused:
    //   1. removeSink from previous track
    //   2. clearImage() to flush the last frame
    //   3. addSink new track
    // It is initialized via SurfaceViewRenderer.init() on the first pin;
    // after that we only swap VideoSinks.

    private fun pinParticipant(socketId: String) {
        // The track is read now and captured by the delayed runnable below. The name comes from
        // the stored name first, then the tile's avatar label text, then User.
        val track      = videoTracks[socketId]
        val tileAvatarName = findTileView(socketId)?.findViewById<TextView>(R.id.tvTileName_show)?.text?.toString()
        val nameStr    = participantNames[socketId]?.takeIf { it.isNotEmpty() }
            ?: tileAvatarName ?: "User"

        // Remove sink from previous featured participant (tile renderer untouched)
        pinnedSocketId?.let { prevSid ->
            if (prevSid != socketId) {
                // Only the featured renderer is detached from the previous track; that
                // participant's grid tile keeps rendering.
                safeRemoveSink(videoTracks[prevSid], binding.featuredSurfaceView)
            }
        }

        // Update UI state
        pinnedSocketId = socketId
        // The close button is bound again on every pin, and both it and a second tap on the tile
        // lead to clearPin.
        binding.tvFeaturedName.text = nameStr
        binding.clFeatured.visibility = View.VISIBLE
        binding.btnPinClose.setOnClickListener { clearPin() }

        // Grow the featured row to 50% of screen height (0 → heightPixels/2)
        setFeaturedHeight(pinned = true)
        rebuildLayout()

        // Init the featured renderer once, on the first pin
        if (!featuredRendererReady) {
            try {
                // setZOrderMediaOverlay puts this SurfaceView's surface above other media surfaces
                // in the window, such as the tile renderers.
                binding.featuredSurfaceView.init(eglBase!!.eglBaseContext, null)
                binding.featuredSurfaceView.setMirror(false)
                binding.featuredSurfaceView.setEnableHardwareScaler(true)
                binding.featuredSurfaceView.setZOrderMediaOverlay(true)
                binding.featuredSurfaceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                featuredRendererReady = true
            } catch (e: Exception) {
                Log.e("GroupCall", "featuredSurfaceView init: ${e.message}")
                // If init fails, the card stays visible with the name but no video.
                // featuredRendererReady stays false, so the next pin tries init again.
                return
            }
        }
        // Flush the last frame then attach the new sink
        try { binding.featuredSurfaceView.clearImage() } catch (_: Exception) {}

        // Attach the sink after a 50 ms delay
        pinRunnable?.let { pinHandler.removeCallbacks(it) }
        // Any earlier pending attach is cancelled first, so only the latest pin can attach. The
        // runnable re-checks pinnedSocketId because clearPin or another pin may run within the 50
        // ms. A null track, as in audio calls, leaves the card blank.
        pinRunnable = Runnable {
            pinRunnable = null
            // Re-check that this is still the pinned participant
            if (pinnedSocketId != socketId) return@Runnable
            if (track != null) {
                try { track.addSink(binding.featuredSurfaceView) }
                catch (e: Exception) { Log.e("GroupCall", "addSink error: ${e.message}") }
            }
        }
        pinHandler.postDelayed(pinRunnable!!, 50)
    }

    // ─────────────────────────────────────────────────────────────────────────
    // clearPin
    private fun clearPin() {
        // Cancelling comes first so a pending attach cannot bind a track after the card is hidden;
        // with nothing pinned the method stops there.
        pinRunnable?.let { pinHandler.removeCallbacks(it) }
        pinRunnable = null

        val sid = pinnedSocketId ?: return
        pinnedSocketId = null
        if (featuredRendererReady) {
           safeRemoveSink(videoTracks[sid], binding.featuredSurfaceView)
            try { binding.featuredSurfaceView.clearImage() } catch (_: Exception) {}
            // Keep featured renderer alive — it will be reused on next pin
        }

        // The renderer stays initialised. Hiding the card, resetting its height constraint and
        // rebuilding in unpinned mode give the grid its full area again.
        binding.clFeatured.visibility = View.GONE
        setFeaturedHeight(pinned = false)
        rebuildLayout()
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Rebuild grid layout
    // ─────────────────────────────────────────────────────────────────────────
    private val pinHandler   = Handler(Looper.getMainLooper())
    /**
     * True only between a successful featured init and leaveCall; it guards every featured
     * removeSink, clearImage and release.
     */
    private var featuredRendererReady = false

    // Tracks every renderer that has already been released so removeSink
    // and release are never called on a released renderer.
    private val releasedRenderers = Collections.newSetFromMap(
        ConcurrentHashMap<SurfaceViewRenderer, Boolean>()
    )

    private fun rebuildLayout() {
        // The mode follows n, the count of tiles entries including the local one, while the loops
        // size every child view of the grid.
        val n        = tiles.size
        val isPinned = pinnedSocketId != null

        // Space reserved above (80dp) and below (56dp) the grid
        val density        = resources.displayMetrics.density
        // With density 3 and a 2400 px tall screen, topReserved is 240 and bottomReserved 168.
        // gridH is then 1992 unpinned, and 2400 / 2 - 240 = 960 pinned.
        val topReserved    = (80 * density).toInt()
        val bottomReserved = (56 * density).toInt()
        val gridH          = if (isPinned) screenH / 2 - topReserved else screenH - topReserved - bottomReserved

        val childCount = binding.gridParticipants.childCount
        // An empty grid keeps its current state.
        if (childCount == 0) return

        // Each tile gets a fresh params object: auto-placed in one cell, zero size until a branch
        // below sets it, with 1 px margins on all sides.
        fun resetParams(params: GridLayout.LayoutParams) {
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1)
            params.rowSpec    = GridLayout.spec(GridLayout.UNDEFINED, 1)
            params.width  = 0
            params.height = 0
            params.setMargins(1, 1, 1, 1)
        }

        for (i in 0 until childCount) {
            val tile = binding.gridParticipants.getChildAt(i) ?: continue
            val p = GridLayout.LayoutParams()
            resetParams(p)
            tile.layoutParams = p
        }

        // Pinned mode ignores n: two columns of half-width tiles, each half of screenH / 2 minus
        // topReserved tall, which is 480 px with the numbers above. Extra rows scroll because
        // fillViewport is off.
        if (isPinned) {
            binding.gridParticipants.columnCount = 2
            val tileW  = screenW / 2
            val remainingH = (screenH / 2) - topReserved
            // maxOf keeps the height at least 1 px when topReserved exceeds half the screen
            // height, as on a short landscape display.
            val tileH = maxOf(1, remainingH / 2) // two rows
            for (i in 0 until childCount) {
                val tile = binding.gridParticipants.getChildAt(i) ?: continue
                val p = GridLayout.LayoutParams()
                resetParams(p)
                p.width  = tileW
                p.height = tileH
                tile.layoutParams = p
            }
            binding.scrollGrid.isFillViewport = false
            return
        }

        when {
            // A single tile fills the width and the whole grid height.
            n <= 1 -> {
                binding.gridParticipants.columnCount = 1
                for (i in 0 until childCount) {
                    val tile = binding.gridParticipants.getChildAt(i) ?: continue
                    val p = GridLayout.LayoutParams()
                    resetParams(p)
                    p.width  = screenW
                    p.height = maxOf(1, gridH)
                    tile.layoutParams = p
                }
                binding.scrollGrid.isFillViewport = true
            }
            // Two tiles stack in one column, each half of gridH, which is 996 px in the example
            // above.
            n == 2 -> {
                binding.gridParticipants.columnCount = 1
                val tileH = maxOf(1, gridH / 2)
                for (i in 0 until childCount) {
                    val tile = binding.gridParticipants.getChildAt(i) ?: continue
                    val p = GridLayout.LayoutParams()
                    resetParams(p)
                    p.width  = screenW
                    p.height = tileH
                    tile.layoutParams = p
                }
                binding.scrollGrid.isFillViewport = true
            }
            // Three or four tiles form two columns of half-width, half-height cells; with three,
            // the second row holds one cell.
            n <= 4 -> {
                binding.gridParticipants.columnCount = 2
                val tileW  = screenW / 2
                val tileH  = maxOf(1, gridH / 2)
                for (i in 0 until childCount) {
                    val tile = binding.gridParticipants.getChildAt(i) ?: continue
                    val p = GridLayout.LayoutParams()
                    resetParams(p)
                    p.width  = tileW
                    p.height = tileH
                    tile.layoutParams = p
                }
                binding.scrollGrid.isFillViewport = true
            }
            else -> {
                // Five or more tiles become squares of half the screen width, 540 by 540 on a 1080
                // px screen, and the grid scrolls once rows exceed the viewport.
                binding.gridParticipants.columnCount = 2
                val tileW = screenW / 2
                val tileH = tileW
                for (i in 0 until childCount) {
                    val tile = binding.gridParticipants.getChildAt(i) ?: continue
                    val p = GridLayout.LayoutParams()
                    resetParams(p)
                    p.width  = tileW
                    p.height = tileH
                    tile.layoutParams = p
                }
                binding.scrollGrid.isFillViewport = false
            }
        }
    }

    /**
     * Gives every grid child the same size, with the spec and margins that resetParams uses.
     */
    private fun setAllTiles(width: Int, height: Int) {
        for (i in 0 until binding.gridParticipants.childCount) {
            val tile = binding.gridParticipants.getChildAt(i) ?: continue
            val p = GridLayout.LayoutParams()
            p.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1)
            p.rowSpec    = GridLayout.spec(GridLayout.UNDEFINED, 1)
            p.width  = width
            p.height = height
            p.setMargins(1, 1, 1, 1)
            tile.layoutParams = p
        }
    }

    /**
     * Rewrites only the featured card's height on a clone of the root's current constraints; on a
     * 2400 px screen the pinned height is 1200. A root that is not a ConstraintLayout is left
     * unchanged.
     */
    private fun setFeaturedHeight(pinned: Boolean) {
        val constraintLayout = binding.root as? ConstraintLayout ?: return
        val constraintSet = androidx.constraintlayout.widget.ConstraintSet()
        constraintSet.clone(constraintLayout)

        // Featured card: half the screen height when pinned, 0 otherwise
        constraintSet.constrainHeight(
            R.id.clFeatured,
            if (pinned) screenH  / 2  else 0
        )

        constraintSet.applyTo(constraintLayout)
    }



    private fun minimiseToFloat() {
        // Picture-in-picture needs API 26; on older devices or when it is refused or throws, the
        // floating window below is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // 9:16 asks for a portrait picture-in-picture window.
                val params = PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(9, 16))
                    .build()
                if (enterPictureInPictureMode(params)) return
            } catch (_: Exception) {}
        }
        // The fallback window shows the group name, an avatar from the GROUP_AVATAR extra and the
        // current tile count. Expanding relaunches this activity with NEW_TASK and SINGLE_TOP, and
        // closing leaves the call.
        PiPHelper.showGroupFloatingWindow(
            context       = this,
            groupName     = callerName.ifEmpty { "Group Call" },
            imageUrl      = intent.getStringExtra("GROUP_AVATAR"),
            participantCount = tiles.size,
            onExpand      = {
                PiPHelper.dismissGroup()
                val i = Intent(this, GroupCallActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
                startActivity(i)
            },
            onClose       = { leaveCall() }
        )
        // The task goes to the background with media still running; only leaveCall ends the call.
        moveTaskToBack(true)
    }

    private fun refreshCount() {
        // Counts tiles, including the local one.
        binding.tvCount.text = tiles.size.toString()
    }

    private fun registerBackHandler() {
        // Back never ends the call: this dispatcher callback and the onBackPressed override both
        // minimise instead.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { minimiseToFloat() }
        })
    }

    override fun onBackPressed() { minimiseToFloat() }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A relaunch from the floating window arrives here, so that window is dismissed; onResume
        // dismisses it as well.
        PiPHelper.dismissGroup()
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        config: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, config)
        // The top and control bars are hidden in picture-in-picture so the small window shows only
        // the video area.
        val vis = if (isInPictureInPictureMode) View.GONE else View.VISIBLE
        binding.topBar.visibility = vis
        binding.controlBar.visibility = vis
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Runs when the user leaves the activity on their own, for example with Home; the call is
        // handed to PiPHelper, not ended.
        PiPHelper.enterPiP(this)
    }

    override fun onResume() {
        super.onResume()
        PiPHelper.dismissGroup()
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Leave
    // ─────────────────────────────────────────────────────────────────────────
    private fun leaveCall() {
        // The end button, the floating window's close action and onDestroy can all call this
        // method, but its teardown runs once.
        if (isLeaving) return
        isLeaving = true

        PiPHelper.dismissGroup()

        // Cancel any pending pin runnable
        pinRunnable?.let { pinHandler.removeCallbacks(it) }
        pinRunnable = null

        audioRouteManager?.release()

        // Featured renderer first — released before closing mediasoup
        if (featuredRendererReady) {
            // Only the pinned track needs detaching from the featured renderer, which is released
            // directly here under the featuredRendererReady guard rather than through safeRelease.
            pinnedSocketId?.let { safeRemoveSink(videoTracks[it], binding.featuredSurfaceView) }
            try { binding.featuredSurfaceView.clearImage() } catch (_: Exception) {}
            try { binding.featuredSurfaceView.release() }    catch (_: Exception) {}
            featuredRendererReady = false
        }
        pinnedSocketId = null

        // Remove sinks from tile renderers before closing mediasoup
        tiles.forEach { (sid, renderer) ->
            safeRemoveSink(videoTracks[sid], renderer)
        }
        // Entries are nulled before mediasoup closes, so no later safeRemoveSink call touches a
        // track from the closed session.
        videoTracks.keys.toList().forEach { videoTracks[it] = null }

        // Close mediasoup once all sinks are cleared
        try { mediasoup?.close() }      catch (_: Exception) {}
        try { socket?.disconnect() }    catch (_: Exception) {}

        CallService.stop(this)

        // Release tile renderers
        tiles.values.forEach { safeRelease(it) }
        tiles.clear()
        videoTracks.clear()
        binding.gridParticipants.removeAllViews()
        // The set is emptied once this activity no longer references any of the released
        // renderers.
        releasedRenderers.clear()

        // EGL is released last because every renderer was initialised with its context.
        try { eglBase?.release() } catch (_: Exception) {}
        eglBase = null

        // The onDestroy that follows calls leaveCall again, which returns immediately because
        // isLeaving is set. A configuration change keeps the task for the new instance.
        if (!isChangingConfigurations) finishAndRemoveTask()
    }

    /**
     * Route changes are posted to the UI thread because onAudioDeviceChanged updates the speaker
     * button.
     */
    private fun setupAudio() {
        audioRouteManager = AudioRouteManager(
            context        = this,
            isVideoCall    = isVideoCall,
            onAudioDeviceChanged = { state -> runOnUiThread { onAudioDeviceChanged(state) } }
        )
        audioRouteManager!!.start()
    }

    private fun onAudioDeviceChanged(state: AudioDeviceState) {
        // Bluetooth and wired headphones disable the speaker toggle and dim it to 40 percent;
        // speaker and earpiece keep it active at full opacity.
        when (state) {
            AudioDeviceState.BLUETOOTH -> {
                binding.ivSpeaker.setImageResource(R.drawable.ic_bluetooth)
                binding.ivSpeaker.isEnabled = false; binding.ivSpeaker.alpha = 0.4f
            }
            AudioDeviceState.WIRED_HEADPHONE -> {
                binding.ivSpeaker.setImageResource(R.drawable.ic_headphone)
                binding.ivSpeaker.isEnabled = false; binding.ivSpeaker.alpha = 0.4f
            }
            AudioDeviceState.SPEAKER -> {
                binding.ivSpeaker.setImageResource(R.drawable.ic_speaker)
                binding.ivSpeaker.isEnabled = true;  binding.ivSpeaker.alpha = 1.0f
            }
            AudioDeviceState.EARPIECE -> {
                binding.ivSpeaker.setImageResource(R.drawable.ic_earpiece)
                binding.ivSpeaker.isEnabled = true;  binding.ivSpeaker.alpha = 1.0f
            }
        }
    }

    private fun setupButtons() {
        binding.btnEndCall.setOnClickListener { leaveCall() }

        binding.ivMute.setOnClickListener {
            // The icon and 50 percent alpha follow isMuted; before mediasoup exists, only the UI
            // state flips.
            isMuted = !isMuted
            mediasoup?.setMicMuted(isMuted)
            binding.ivMute.setImageResource(if (isMuted) R.drawable.ic_mic_off else R.drawable.ic_mic_on)
            binding.ivMute.alpha = if (isMuted) 0.5f else 1.0f
        }

        binding.ivCamera.setOnClickListener {
            // Turning the camera off also swaps the local tile to its avatar, using the same
            // method that handles remote camera toggles.
            isCameraOff = !isCameraOff
            mediasoup?.setCameraEnabled(!isCameraOff)
            updateTileCameraState(LOCAL_SOCKET_ID, !isCameraOff)
            binding.ivCamera.setImageResource(if (isCameraOff) R.drawable.ic_camera_off else R.drawable.ic_camera_on)
            binding.ivCamera.alpha = if (isCameraOff) 0.5f else 1.0f
        }

        binding.ivFlip.setOnClickListener { mediasoup?.switchCamera() }

        // audioRouteManager must already exist, which onCreate ensures by calling setupAudio
        // first, so the button shows the current route at once.
        onAudioDeviceChanged(audioRouteManager!!.getCurrentState())
        binding.ivSpeaker.setOnClickListener {
            val newState = audioRouteManager!!.toggleSpeaker()
            onAudioDeviceChanged(newState)
        }

        // The control bar gets 12 dp of top padding and the navigation-bar inset plus 12 dp at the
        // bottom. At density 3 with a 48 px bar, that is 36 px and 84 px.
        ViewCompat.setOnApplyWindowInsetsListener(binding.controlBar) { view, insets ->
            val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            val dp = (12 * resources.displayMetrics.density).toInt()
            view.setPadding(view.paddingLeft, dp, view.paddingRight, nav + dp)
            insets
        }

        // Audio calls hide the camera and flip buttons by hiding their parent views.
        if (!isVideoCall) {
            (binding.ivCamera.parent as? View)?.visibility = View.GONE
            (binding.ivFlip.parent as? View)?.visibility   = View.GONE
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Helpers
    // ─────────────────────────────────────────────────────────────────────────
    private fun updateTileCameraState(socketId: String, cameraOn: Boolean) {
        // Ids with no tile return at once, so a camera toggle that arrives before the tile exists
        // is not applied later.
        val tile = findTileView(socketId) ?: return
        val renderer = tile.findViewById<SurfaceViewRenderer>(R.id.svVideoTile)
        val cardName = tile.findViewById<TextView>(R.id.tvTileName)
        val avatarBg = tile.findViewById<View>(R.id.placeholderBg)
        val ivAvatar = tile.findViewById<ImageView>(R.id.ivTileAvatar)
        val tvAvatarName = tile.findViewById<TextView>(R.id.tvTileName_show)
        if (cameraOn) {
            renderer.visibility = View.VISIBLE
            cardName.visibility = View.VISIBLE
            avatarBg.visibility = View.GONE
        } else {
            renderer.visibility = View.GONE
            cardName.visibility = View.GONE
            avatarBg.visibility = View.VISIBLE
            // The name falls back to You for the local tile and User for others, and the avatar is
            // loaded again each time the camera goes off.
            val name   = participantNames[socketId] ?: (if (socketId == LOCAL_SOCKET_ID) "You" else "User")
            val avatar = participantAvatars[socketId]
            tvAvatarName.text = name
            if (!avatar.isNullOrEmpty()) {
                Glide.with(this).load(avatar).circleCrop()
                    .placeholder(R.drawable.android_user).error(R.drawable.android_user)
                    .into(ivAvatar)
            } else {
                ivAvatar.setImageResource(R.drawable.android_user)
            }
        }
    }

    /**
     * Scans the grid in order by view tag and returns null when no tile carries that socket id.
     */
    private fun findTileView(socketId: String): View? {
        for (i in 0 until binding.gridParticipants.childCount) {
            val child = binding.gridParticipants.getChildAt(i)
            if (child?.tag == socketId) return child
        }
        return null
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    override fun onDestroy() {
        super.onDestroy()
        // The instance that set the call up leaves it however it is destroyed; after a
        // configuration change the new instance joins again with its own connection. An instance
        // finished at once for want of a base URL leaves the running call alone.
        if (isFullyInitialised) {
            leaveCall()
        }
    }

    /**
     * Release a renderer at most once, clearing the frame first.
     */
    private fun safeRelease(renderer: SurfaceViewRenderer) {
        // Set.add returns false for a renderer already present, so clearImage and release run at
        // most once per renderer.
        if (releasedRenderers.add(renderer)) {
            try { renderer.clearImage() } catch (_: Exception) {}
            try { renderer.release() }    catch (_: Exception) {}
        }
    }

    /**
     * Remove a VideoSink only if the renderer hasn't been released yet.
     */
    private fun safeRemoveSink(track: VideoTrack?, renderer: SurfaceViewRenderer) {
        // Null tracks and released renderers are skipped, and a removeSink that throws is ignored.
        if (track != null && !releasedRenderers.contains(renderer)) {
            try { track.removeSink(renderer) } catch (_: Exception) {}
        }
    }

}
