/*
 * Runs one client's side of a group call through mediasoup, signalling over a socket.io
 * connection. The calls must come in order: initialize() creates the Device, and joinRoom() asks
 * the server for the router's RTP capabilities. A chain of acks then loads the device and builds a
 * send and a receive transport. Once both exist, the class listens for remote producers and
 * consumes each one, passing its tracks to onNewParticipant, and it posts onTransportsReady. After
 * that signal the caller may call produceLocalMedia and the camera and mic controls. close() tears
 * everything down; the consumers and socketToProducers maps are shared across socket threads and
 * guarded by the consumers monitor.
 */
package com.lorvavio.call.calling.mediasoup

import android.content.Context
import android.util.Log
import com.lorvavio.call.calling.socket.SocketManager
import io.socket.client.Ack
import io.socket.emitter.Emitter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.mediasoup.droid.Consumer
import org.mediasoup.droid.Device
import org.mediasoup.droid.MediasoupClient
import org.mediasoup.droid.Producer
import org.mediasoup.droid.RecvTransport
import org.mediasoup.droid.SendTransport
import org.mediasoup.droid.Transport
import org.webrtc.AudioSource
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Callbacks are not all delivered on one thread: onTransportsReady and onBeforeParticipantLeft are
 * posted to the main looper, while onNewParticipant, onParticipantLeft and onRemoteCameraToggled
 * run on whichever thread delivered the socket ack or event.
 */
class MediasoupManager(
    private val context      : Context,
    private val socket       : SocketManager,
    private val groupId      : String,
    private val myUserId     : String,
    private val eglContext   : EglBase.Context,
    private val onNewParticipant   : (socketId: String, name: String?, avatar: String?, videoTrack: VideoTrack?, audioTrack: org.webrtc.AudioTrack?) -> Unit,
    private val onBeforeParticipantLeft: (socketId: String) -> Unit,  // ← fires on Main thread BEFORE consumers close
    private val onParticipantLeft  : (socketId: String) -> Unit,
    private val onTransportsReady  : () -> Unit,
    private val onRemoteCameraToggled : (socketId: String, videoEnabled: Boolean) -> Unit = { _, _ -> }
) {

    companion object {
        private const val TAG = "MediasoupManager"
    }

    // ── Mediasoup ──
    private lateinit var device    : Device
    // Both transport fields stay null until their server ack arrives and the device builds them.
    // Being non-null together is the trigger in checkBothTransportsReady.
    private var sendTransport      : SendTransport? = null
    private var recvTransport      : RecvTransport? = null

    // ── Local Producers ──
    private var audioProducer      : Producer? = null
    // Stays null if produce is skipped or fails; the toggles use safe calls, so they then only
    // change the track and the reported state.
    private var videoProducer      : Producer? = null

    // ── Local Tracks ──
    var localVideoTrack: VideoTrack? = null
        // Set only inside produceLocalMedia, so callers read null until video has been produced.
        private set
    private var localAudioTrack    : org.webrtc.AudioTrack? = null
    // The tracks' sources, released in close()
    private var localAudioSource   : AudioSource? = null
    private var localVideoSource   : VideoSource? = null

    // ── Consumers — keyed by producerId ──
    private val consumers = mutableMapOf<String, Consumer>()
    // Keyed by remote socketId, not producerId. Filled by newProducer events and the getProducers
    // reply, and read when a consumer is announced through onNewParticipant.
    private val participantNames   = mutableMapOf<String, String>()
    // socketId → avatar URL — populated from getProducers participantInfo + newProducer socket events
    private val participantAvatars = mutableMapOf<String, String?>()

    // ── WebRTC ──
    // The delegate is kept so close() disposes the factory only if it was ever built.
    private val factoryDelegate = lazy {
        // Built lazily on first use in produceLocalMedia. The shared EGL context lets the codec
        // factories use hardware textures; the two true flags enable the Intel VP8 encoder and
        // H.264 High profile.
        PeerConnectionFactory.builder()
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglContext))
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglContext, true, true))
            .createPeerConnectionFactory()
    }
    private val factory: PeerConnectionFactory by factoryDelegate
    private var videoCapturer: CameraVideoCapturer? = null
    // The capturer's texture helper and its capture thread, released in close()
    private var surfaceHelper: SurfaceTextureHelper? = null

    // These hold the last requested state. Every media_state_change carries both flags, so muting
    // the mic also re-sends the current camera flag.
    private var localVideoEnabled = true
    private var localAudioEnabled = true

    // ────────────────────────────────────────────────
    // STEP 1 — Init Mediasoup
    // ────────────────────────────────────────────────
    fun initialize() {
        try {
            // The library must be initialized with the application context before a Device can be
            // created. If this throws, device stays uninitialized, and later access fails inside
            // the callers' try blocks.
            MediasoupClient.initialize(context.applicationContext)
            Log.d(TAG, "Mediasoup initialized ✅")
            device = Device()
        } catch (e: Exception) {
            Log.e(TAG, "Mediasoup init error: ${e.message}")
        }
    }

    // ────────────────────────────────────────────────
    // STEP 2 — Join Room
    // ────────────────────────────────────────────────
    fun joinRoom() {
        Log.d(TAG, "joinRoom() — groupId=$groupId myUserId=$myUserId")
        // The ack carries the router's rtpCapabilities. On an error reply the flow only logs and
        // stops, so no transports are built and onTransportsReady never fires.
        socket.socket?.emit("createRoom", JSONObject().put("roomId", groupId), Ack { args ->
            try {
                val response = args[0] as JSONObject
                if (response.has("error")) {
                    Log.e(TAG, "❌ createRoom error: ${response.getString("error")}")
                    return@Ack
                }
                val rtpCaps = response.getJSONObject("rtpCapabilities")
                Log.d(TAG, "✅ createRoom success — got rtpCapabilities")
                onRtpCapabilitiesReceived(rtpCaps)
            } catch (e: Exception) {
                Log.e(TAG, "createRoom ACK parse error: ${e.message}")
            }
        })
        Log.d(TAG, "createRoom emitted with roomId=$groupId")
    }

    // ────────────────────────────────────────────────
    // STEP 3 — Load Device + Create Transports
    // ────────────────────────────────────────────────
    private fun onRtpCapabilitiesReceived(rtpCapabilities: JSONObject) {
        try {
            // The device must be loaded before it can create transports or report its own
            // capabilities for consume. If load throws, neither transport request is sent.
            device.load(rtpCapabilities.toString(), null)
            Log.d(TAG, "✅ Device loaded")
            // Both requests go out back to back, and their acks may complete in either order.
            // checkBothTransportsReady is written to handle both orders.
            createSendTransport()
            createRecvTransport()
        } catch (e: Exception) {
            Log.e(TAG, "device.load error: ${e.message}")
        }
    }

    // ────────────────────────────────────────────────
    // STEP 4 — Create Send Transport
    // ────────────────────────────────────────────────
    private fun createSendTransport() {
        socket.socket?.emit(
            "createTransport",
            JSONObject().put("type", "send"),
            Ack { args ->
                try {
                    val json = args[0] as JSONObject
                    if (json.has("error")) {
                        Log.e(TAG, "❌ createTransport(send) error: ${json.getString("error")}")
                        return@Ack
                    }
                    Log.d(TAG, "✅ Send transport params received")
                    buildSendTransport(json)
                } catch (e: Exception) {
                    Log.e(TAG, "createTransport(send) parse error: ${e.message}")
                }
            }
        )
        Log.d(TAG, "createTransport(send) emitted")
    }

    // ────────────────────────────────────────────────
    // STEP 5 — Create Recv Transport
    // ────────────────────────────────────────────────
    private fun createRecvTransport() {
        socket.socket?.emit(
            "createTransport",
            JSONObject().put("type", "recv"),
            Ack { args ->
                try {
                    val json = args[0] as JSONObject
                    if (json.has("error")) {
                        Log.e(TAG, "❌ createTransport(recv) error: ${json.getString("error")}")
                        return@Ack
                    }
                    Log.d(TAG, "✅ Recv transport params received")
                    buildRecvTransport(json)
                } catch (e: Exception) {
                    Log.e(TAG, "createTransport(recv) parse error: ${e.message}")
                }
            }
        )
        Log.d(TAG, "createTransport(recv) emitted")
    }

    // ────────────────────────────────────────────────
    // STEP 6 — Build Send Transport
    // ────────────────────────────────────────────────
    private fun buildSendTransport(json: JSONObject) {
        try {
            // getString also returns the JSON text of nested objects and arrays, so the server's
            // iceParameters, iceCandidates and dtlsParameters reach the native layer as JSON
            // strings. The listener handles connect and produce requests for this transport.
            val transport = device.createSendTransport(
                sendTransportListener(),
                json.getString("id"),
                json.getString("iceParameters"),
                json.getString("iceCandidates"),
                json.getString("dtlsParameters"),
                null
            )
            sendTransport = transport
            Log.d(TAG, "✅ Send transport built: ${transport?.id}")
            // Called after each build. It only acts once the other transport is also set.
            checkBothTransportsReady()
        } catch (e: Exception) {
            Log.e(TAG, "buildSendTransport error: ${e.message}")
        }
    }

    // ────────────────────────────────────────────────
    // STEP 7 — Build Recv Transport
    // ────────────────────────────────────────────────
    private fun buildRecvTransport(json: JSONObject) {
        try {
            // Same construction as the send side, but its listener only handles connect, since
            // this transport only consumes.
            val transport = device.createRecvTransport(
                recvTransportListener(),
                json.getString("id"),
                json.getString("iceParameters"),
                json.getString("iceCandidates"),
                json.getString("dtlsParameters"),
                null
            )
            recvTransport = transport
            Log.d(TAG, "✅ Recv transport built: ${transport?.id}")
            checkBothTransportsReady()
        } catch (e: Exception) {
            Log.e(TAG, "buildRecvTransport error: ${e.message}")
        }
    }

    // ────────────────────────────────────────────────
    // STEP 8 — Check Both Transports Ready
    // ────────────────────────────────────────────────
    private fun checkBothTransportsReady() {
        // Whichever builder finishes first finds the other field still null and returns without
        // action. The later one starts the remote-media phase.
        if (sendTransport != null && recvTransport != null) {
            Log.d(TAG, "✅ Both transports ready!")
            // Listeners are registered before the getProducers request, so producers announced
            // while that request is in flight still reach newProducer.
            listenForNewProducers()
            getExistingProducers()
            // Posted to the main looper so the caller's UI work runs on the main thread, whatever
            // thread delivered the transport ack.
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                onTransportsReady()
            }
        }
    }

    // ────────────────────────────────────────────────
    // STEP 9 — Send Transport Listener
    // onProduce returns the server's producerId (null on error or timeout)
    // ────────────────────────────────────────────────
    private fun sendTransportListener() = object : SendTransport.Listener {

        override fun onConnect(transport: Transport, dtlsParameters: String) {
            Log.d(TAG, "Send transport onConnect — connecting...")
            // The library calls onConnect when the transport first needs DTLS. The parameters
            // string is parsed so they are sent as a nested object rather than a quoted string.
            socket.socket?.emit(
                "connectTransport",
                JSONObject()
                    .put("transportId", transport.id)
                    .put("dtlsParameters", JSONObject(dtlsParameters)),
                Ack { args ->
                    // The ack may carry no body — guard it
                    val resp = args.firstOrNull() as? JSONObject
                    // An ack with no body or no error key counts as success; the outcome is only
                    // logged and never fed back to the transport.
                    if (resp != null && resp.has("error")) {
                        Log.e(TAG, "❌ connectTransport(send) error: ${resp.getString("error")}")
                    } else {
                        Log.d(TAG, "✅ Send transport connected")
                    }
                }
            )
        }

        override fun onConnectionStateChange(transport: Transport, state: String) {
            Log.d(TAG, "Send transport state: $state")
        }

        // Called from inside sendTransport.produce, which needs the server's producer id as its
        // return value. The method therefore blocks the producing thread until the ack arrives.
        override fun onProduce(transport: Transport?, kind: String?, rtpParameters: String?, appData: String?): String? {
            var resultProducerId: String? = null
            // The latch's countDown/await pair also makes the ack thread's write of
            // resultProducerId visible to this thread after await returns.
            val latch = CountDownLatch(1)
            socket.socket?.emit(
                "produce",
                JSONObject()
                    .put("transportId", transport!!.id)
                    .put("kind", kind!!)
                    .put("rtpParameters", JSONObject(rtpParameters)),
                Ack { args ->
                    try {
                        val resp = args[0] as JSONObject
                        if (resp.has("error")) {
                            Log.e(TAG, "❌ produce error: ${resp.getString("error")}")
                        } else {
                            resultProducerId = resp.getString("id")
                            Log.d(TAG, "✅ Producer created: $resultProducerId ($kind)")
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "produce ACK parse error: ${e.message}")
                    }
                    // Counted down on every path, including error replies and parse failures, so
                    // the wait ends as soon as any ack arrives.
                    latch.countDown()
                }
            )
            // On timeout, await returns false and null is returned. If socket.socket is null,
            // nothing is emitted and the call waits the full 10 seconds before returning null.
            latch.await(10, TimeUnit.SECONDS)
            return resultProducerId
        }

        // No data producers are created by this class. Returning null gives the library no server
        // id for one.
        override fun onProduceData(
            transport: Transport?,
            label: String?,
            protocol: String?,
            sctpStreamParameters: String?,
            appData: String?
        ): String? = null
    }

    // ────────────────────────────────────────────────
    // STEP 10 — Recv Transport Listener
    // ────────────────────────────────────────────────
    private fun recvTransportListener() = object : RecvTransport.Listener {

        override fun onConnect(transport: Transport, dtlsParameters: String) {
            Log.d(TAG, "Recv transport onConnect — connecting...")
            // Mirrors the send transport's connect: DTLS parameters go to the server, and the
            // reply is only logged.
            socket.socket?.emit(
                "connectTransport",
                JSONObject()
                    .put("transportId", transport.id)
                    .put("dtlsParameters", JSONObject(dtlsParameters)),
                Ack { args ->
                    // Guard: the ack may carry no body
                    val resp = args.firstOrNull() as? JSONObject
                    if (resp != null && resp.has("error")) {
                        Log.e(TAG, "❌ connectTransport(recv) error: ${resp.getString("error")}")
                    } else {
                        Log.d(TAG, "✅ Recv transport connected")
                    }
                }
            )
        }

        override fun onConnectionStateChange(transport: Transport, state: String) {
            Log.d(TAG, "Recv transport state: $state")
        }
    }

    // ────────────────────────────────────────────────
    // STEP 11 — Listen for New Producers
    // ────────────────────────────────────────────────
    private fun listenForNewProducers() {

        // Handles producers that appear after joining. Each event yields one consume request, so a
        // participant with audio and video arrives as two events.
        socket.socket?.on("newProducer", Emitter.Listener { args ->
            try {
                val data       = args[0] as JSONObject
                val producerId = data.getString("producerId")
                val remoteSock = data.getString("socketId")
                // Events about this client's own socket are dropped, so it never consumes its own
                // media.
                if (remoteSock == socket.socket?.id()) return@Listener
                val pInfo = data.optJSONObject("participantInfo")
                if (pInfo != null) {
                    // Name falls back through name, username, fullName, then "User". For example
                    // {"name":"","username":"u42"} gives "u42". If participantInfo is absent, any
                    // earlier cached name and avatar are kept.
                    val pName = pInfo.optString("name").takeIf { it.isNotEmpty() }
                        ?: pInfo.optString("username").takeIf { it.isNotEmpty() }
                        ?: pInfo.optString("fullName").takeIf { it.isNotEmpty() }
                        ?: "User"
                    // Avatar falls back through avatar, profileImage, image, and is null if all
                    // are empty.
                    val pAvatar = pInfo.optString("avatar").takeIf { it.isNotEmpty() }
                        ?: pInfo.optString("profileImage").takeIf { it.isNotEmpty() }
                        ?: pInfo.optString("image").takeIf { it.isNotEmpty() }
                    participantNames[remoteSock]   = pName
                    participantAvatars[remoteSock] = pAvatar
                }
                Log.d(TAG, "New producer from $remoteSock: $producerId (${participantNames[remoteSock] ?: "?"})")
                consumeProducer(producerId, remoteSock)
            } catch (e: Exception) {
                Log.e(TAG, "newProducer parse error: ${e.message}")
            }
        })

        // A participantLeft event is handled on the socket's thread, which removeParticipant then
        // blocks for its short delay.
        socket.socket?.on("participantLeft", Emitter.Listener { args ->
            try {
                val data           = args[0] as JSONObject
                val leftSocketId   = data.getString("socketId")
                Log.d(TAG, "Participant left: $leftSocketId")
                removeParticipant(leftSocketId)
            } catch (e: Exception) {
                Log.e(TAG, "participantLeft parse error: ${e.message}")
            }
        })

        socket.socket?.on("media_state_change", Emitter.Listener { args ->
            try {
                val data         = args[0] as JSONObject
                // A missing or empty socketId drops the event, as does this client's own socket
                // id.
                val remoteSock   = data.optString("socketId").ifEmpty { return@Listener }
                if (remoteSock == socket.socket?.id()) return@Listener
                // A missing video flag counts as enabled. The audio flag in the event is not read
                // here.
                val videoEnabled = data.optBoolean("video", true)
                Log.d(TAG, "media_state_change from $remoteSock — video=$videoEnabled")
                onRemoteCameraToggled(remoteSock, videoEnabled)
            } catch (e: Exception) {
                Log.e(TAG, "media_state_change parse error: ${e.message}")
            }
        })

        Log.d(TAG, "✅ newProducer + participantLeft + media_state_change listeners registered")
    }

    // ────────────────────────────────────────────────
    // STEP 12 — Get Existing Producers
    // ────────────────────────────────────────────────
    private fun getExistingProducers() {
        // Fetches producers that already existed before this client joined. Each entry is handled
        // like a newProducer event.
        socket.socket?.emit("getProducers", Ack { args ->
            try {
                val data = args[0] as JSONObject
                if (data.has("error")) {
                    Log.e(TAG, "❌ getProducers error: ${data.getString("error")}")
                    return@Ack
                }
                val producers = data.getJSONArray("producers")
                Log.d(TAG, "✅ Got ${producers.length()} existing producers")
                for (i in 0 until producers.length()) {
                    val p        = producers.getJSONObject(i)
                    val remoteSock= p.getString("socketId")
                    // Skips this client's own producers, as the newProducer handler does.
                    if (remoteSock == socket.socket?.id()) continue
                    // Cache name + avatar from server-provided participantInfo
                    val pInfo    = p.optJSONObject("participantInfo")
                    // Same fallback chains as newProducer. Here a missing participantInfo still
                    // writes "User" and a null avatar, replacing any earlier cache entry.
                    val pName    = pInfo?.optString("name")?.takeIf { it.isNotEmpty() }
                        ?: pInfo?.optString("username")?.takeIf { it.isNotEmpty() }
                        ?: pInfo?.optString("fullName")?.takeIf { it.isNotEmpty() }
                        ?: "User"
                    val pAvatar  = pInfo?.optString("avatar")?.takeIf { it.isNotEmpty() }
                        ?: pInfo?.optString("profileImage")?.takeIf { it.isNotEmpty() }
                        ?: pInfo?.optString("image")?.takeIf { it.isNotEmpty() }
                    participantNames[remoteSock]   = pName
                    participantAvatars[remoteSock] = pAvatar
                    val prodId   = p.getString("id")
                    Log.d(TAG, "Consuming existing producer: $prodId (${p.getString("kind")}) from $remoteSock ($pName)")
                    consumeProducer(prodId, remoteSock)
                }
            } catch (e: Exception) {
                Log.e(TAG, "getProducers parse error: ${e.message}")
            }
        })
        Log.d(TAG, "getProducers emitted")
    }

    // ── Consumer tracking ─────────────────────────────────────────────────────
    private val socketToProducers = mutableMapOf<String, MutableList<String>>()

    private fun consumeProducer(producerId: String, socketId: String) {
        // Needs a loaded device and a built receive transport. Either missing ends the call
        // quietly, with no retry.
        if (!device.isLoaded) {
            Log.e(TAG, "Device not loaded — cannot consume")
            return
        }
        val rt = recvTransport ?: run {
            Log.w(TAG, "consumeProducer: recvTransport is null, skipping")
            return
        }
        // The device's capabilities string is nested as an object so the server can check that it
        // can consume the producer.
        val rtpCaps = JSONObject(device.rtpCapabilities)
        socket.socket?.emit(
            "consume",
            JSONObject()
                .put("transportId",    rt.id)
                .put("producerId",     producerId)
                .put("rtpCapabilities", rtpCaps),
            Ack { args ->
                try {
                    val data = args[0] as JSONObject
                    if (data.has("error")) {
                        Log.e(TAG, "❌ consume error: ${data.getString("error")}")
                        return@Ack
                    }
                    // The first lambda runs when the transport closes under this consumer, and it
                    // drops the consumer from both maps under the same lock used for inserts. A
                    // null result ends the ack without calling onNewParticipant.
                    val consumer = rt.consume(
                        { _ ->
                            synchronized(consumers) {
                                consumers.remove(producerId)
                                socketToProducers[socketId]?.remove(producerId)
                            }
                        },
                        data.getString("id"),
                        data.getString("producerId"),
                        data.getString("kind"),
                        data.getString("rtpParameters"),
                        null
                    ) ?: return@Ack
                    // Entries are keyed by the remote producerId, which is what the socketId list
                    // stores, so both maps stay in step. A producer both announced and listed by
                    // getProducers is consumed twice; the later consumer is closed and dropped.
                    val duplicate = synchronized(consumers) {
                        consumers.containsKey(producerId).also { seen ->
                            if (!seen) {
                                consumers[producerId] = consumer
                                socketToProducers.getOrPut(socketId) { mutableListOf() }.add(producerId)
                            }
                        }
                    }
                    if (duplicate) { consumer.close(); return@Ack }
                    // Sent without waiting for the reply. An error in the reply is only logged,
                    // and the participant is still announced below.
                    socket.socket?.emit(
                        "resumeConsumer",
                        JSONObject().put("consumerId", consumer.id),
                        Ack { resp ->
                            val respJson = resp.firstOrNull() as? JSONObject
                            if (respJson != null && respJson.has("error")) {
                                Log.e(TAG, "❌ resumeConsumer error: ${respJson.getString("error")}")
                                return@Ack
                            }
                            Log.d(TAG, "✅ Consumer resumed: ${consumer.id}")
                        }
                    )
                    // The kind picks which of the two arguments carries the track. A consumer
                    // therefore reports exactly one non-null track, or none if the cast fails.
                    val videoTrack= if (consumer.kind == "video") consumer.track as? org.webrtc.VideoTrack else null
                    val audioTrack= if (consumer.kind == "audio") consumer.track as? org.webrtc.AudioTrack else null
                    val name      = participantNames[socketId] ?: "User"
                    val avatar    = participantAvatars[socketId]
                    // Called once per consumer, directly on the ack thread. A participant with
                    // audio and video triggers it twice with the same socketId: once with audio
                    // only, once with video only.
                    onNewParticipant(socketId, name, avatar, videoTrack, audioTrack)
                    Log.d(TAG, "✅ Consuming ${consumer.kind} from $socketId")
                } catch (e: Exception) {
                    Log.e(TAG, "consume ACK error: ${e.message}")
                }
            }
        )
    }

    // ────────────────────────────────────────────────
    // STEP 14 — Produce Local Media
    // ────────────────────────────────────────────────
    fun produceLocalMedia(video: Boolean = true, audio: Boolean = true) {
        // The state sent with each media_state_change starts as what is produced here.
        localVideoEnabled = video
        localAudioEnabled = audio
        // One texture helper is made per call and handed to the camera capturer for its frames.
        surfaceHelper = SurfaceTextureHelper.create("CaptureThread", eglContext)

        if (audio) {
            try {
                // These are standard WebRTC audio constraints requesting echo cancellation, noise
                // suppression, automatic gain control and a high-pass filter.
                val constraints = MediaConstraints().apply {
                    mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
                    mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
                    mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
                    mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
                }
                val audioSource = factory.createAudioSource(constraints).also { localAudioSource = it }
                localAudioTrack = factory.createAudioTrack("audio_$myUserId", audioSource)
                // produce blocks in onProduce for up to 10 seconds. If called before
                // onTransportsReady, sendTransport is null, so the track is created but
                // audioProducer stays null.
                audioProducer = sendTransport?.produce(
                    { p -> Log.d(TAG, "Audio producer closed") },
                    localAudioTrack, null, null, null
                )
                Log.d(TAG, "✅ Audio producing")
            } catch (e: Exception) {
                Log.e(TAG, "Audio produce error: ${e.message}")
            }
        }

        if (video) {
            try {
                // A non-screencast source. Capture starts before the track is made, and 1280x720
                // at 30 fps is requested from the camera.
                val videoSource = factory.createVideoSource(false).also { localVideoSource = it }
                videoCapturer = createCameraCapturer()
                videoCapturer?.initialize(surfaceHelper, context, videoSource.capturerObserver)
                videoCapturer?.startCapture(1280, 720, 30)
                localVideoTrack = factory.createVideoTrack("video_$myUserId", videoSource)

                // Three simulcast encodings with rids low, medium and high, at a quarter, half and
                // full resolution, capped at 150 kbps, 500 kbps and 1.2 Mbps.
                val simulcastEncodings = listOf(
                    RtpParameters.Encoding("low",    true, 4.0).apply { maxBitrateBps = 150_000 },
                    RtpParameters.Encoding("medium", true, 2.0).apply { maxBitrateBps = 500_000 },
                    RtpParameters.Encoding("high",   true, 1.0).apply { maxBitrateBps = 1_200_000 }
                )
                // As with audio, a null sendTransport leaves videoProducer null while the capturer
                // keeps running.
                videoProducer = sendTransport?.produce(
                    { p -> Log.d(TAG, "Video producer closed") },
                    localVideoTrack, simulcastEncodings, null, null
                )
                Log.d(TAG, "✅ Video producing")
            } catch (e: Exception) {
                Log.e(TAG, "Video produce error: ${e.message}")
            }
        }

        Log.d(TAG, "✅ Local media produced (video=$video audio=$audio)")
    }

    // ────────────────────────────────────────────────
    // STEP 15 — Emit Own Media State
    // ────────────────────────────────────────────────
    private fun emitMediaState(video: Boolean, audio: Boolean) {
        try {
            // Fire-and-forget, with no ack, so the client never learns whether peers received the
            // state.
            socket.socket?.emit(
                "media_state_change",
                JSONObject().put("video", video).put("audio", audio)
            )
            Log.d(TAG, "media_state_change emitted — video=$video audio=$audio")
        } catch (e: Exception) {
            Log.e(TAG, "emitMediaState error: ${e.message}")
        }
    }

    // ────────────────────────────────────────────────
    // PUBLIC CONTROLS
    // ────────────────────────────────────────────────
    fun setCameraEnabled(enabled: Boolean) {
        // Disabling the track alone stops local frames. Pausing the producer also stops sending to
        // the server, and the flag is then broadcast to peers.
        localVideoEnabled = enabled
        localVideoTrack?.setEnabled(enabled)
        if (!enabled) videoProducer?.pause() else videoProducer?.resume()
        emitMediaState(localVideoEnabled, localAudioEnabled)
    }

    fun setMicMuted(muted: Boolean) {
        // The parameter is inverted: muted=true stores localAudioEnabled=false, and that value
        // drives the track, producer and broadcast.
        localAudioEnabled = !muted
        localAudioTrack?.setEnabled(localAudioEnabled)
        if (muted) audioProducer?.pause() else audioProducer?.resume()
        emitMediaState(localVideoEnabled, localAudioEnabled)
    }

    fun switchCamera() {
        // The null handler means success or failure of the switch is not reported.
        videoCapturer?.switchCamera(null)
    }

    // ────────────────────────────────────────────────
    // Remove participant
    // ────────────────────────────────────────────────
    private fun removeParticipant(socketId: String) {
        // Fire onBeforeParticipantLeft on the main thread so the caller can
        // release the participant's tracks before consumer.close().
        // Best-effort: after 60 ms the consumers are closed anyway.
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            // Posted rather than called, so it runs on the main thread while this thread waits
            // below.
            onBeforeParticipantLeft(socketId)
        }
        // The sleep blocks the thread that delivered participantLeft for 60 ms, giving the posted
        // callback a chance to run first.
        try { Thread.sleep(60) } catch (_: InterruptedException) {}

        // The socket's list is removed under the lock and copied, so consumers are closed outside
        // it. An unknown socketId yields an empty list.
        val producerIds = synchronized(consumers) {
            socketToProducers.remove(socketId)?.toList() ?: emptyList()
        }
        producerIds.forEach { producerId ->
            synchronized(consumers) { consumers.remove(producerId) }?.close()
        }
        // Always fires, even when no consumers were found, and runs on the calling thread rather
        // than the main thread.
        onParticipantLeft(socketId)
    }

    // ────────────────────────────────────────────────
    // Create camera capturer
    // ────────────────────────────────────────────────
    private fun createCameraCapturer(): CameraVideoCapturer? {
        // Here device is a camera name string, which shadows the Device field inside the loop.
        val enumerator = Camera2Enumerator(context)
        for (device in enumerator.deviceNames) {
            // The first front-facing camera is tried. If its capturer is null, the loop breaks and
            // falls back to the first listed camera, and null is returned when no cameras exist.
            if (enumerator.isFrontFacing(device)) {
                enumerator.createCapturer(device, null)?.let { return it }
                break
            }
        }
        return enumerator.deviceNames.firstOrNull()?.let {
            enumerator.createCapturer(it, null)
        }
    }

    fun close() {
        try {
            // leaveRoom is emitted without an ack before any local teardown.
            socket.socket?.emit("leaveRoom")

            // Close every active consumer (unsubscribes remote tracks)
            val capturedConsumers = synchronized(consumers) {
                // The snapshot is taken and the map cleared under the lock, then the consumers are
                // closed outside it. runCatching lets one failing close leave the rest unaffected.
                val snapshot = consumers.values.toList()
                consumers.clear()
                snapshot
            }
            capturedConsumers.forEach { runCatching { it.close() } }
            synchronized(consumers) { socketToProducers.clear() }

            // Teardown order is producers, then capturer (stop before dispose), then transports,
            // then the local tracks, their sources, the texture helper and the factory.
            // An exception from any of these skips the remaining steps.
            audioProducer?.close()
            videoProducer?.close()
            videoCapturer?.stopCapture()
            videoCapturer?.dispose()
            sendTransport?.close()
            recvTransport?.close()
            localAudioTrack?.dispose()
            localVideoTrack?.dispose()
            localAudioSource?.dispose()
            localVideoSource?.dispose()
            surfaceHelper?.dispose()
            if (factoryDelegate.isInitialized()) factory.dispose()

            Log.d(TAG, "✅ MediasoupManager closed")
        } catch (e: Exception) {
            Log.e(TAG, "close error: ${e.message}")
        }
    }
}
