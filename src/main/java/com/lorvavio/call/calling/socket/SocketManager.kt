/*
 * Wraps a Socket.IO client for call signalling: one-to-one call control, relay of WebRTC offer,
 * answer and ICE messages, and group calls through mediasoup-named transport, produce and consume
 * requests. connect must run first because it creates the socket; every other method goes through
 * the nullable socket field and does nothing while it is null. Incoming events are registered
 * through the private on helper, which logs and catches handler exceptions. Outgoing payloads are
 * built as JSONObjects and sent either fire-and-forget through emit or with an Ack where a reply
 * is needed. disconnect removes the listeners for the named incoming events and drops the socket,
 * so a later connect builds a new one.
 */
package com.lorvavio.call.calling.socket

import android.util.Log

import io.socket.client.IO
import io.socket.client.Socket

import java.net.URISyntaxException

import org.json.JSONObject

/**
 * baseUrl is parsed only inside connect, so a malformed URL is reported through that call's
 * onError rather than at construction.
 */
class SocketManager(private val baseUrl: String) {

    /**
     * Null before connect and after disconnect; while null, every registration and emit below is
     * skipped.
     */
    var socket: Socket? = null
    private var myUserId = ""

    companion object {
        private const val TAG = "SocketManager"

        const val ON_CALL_INCOMING = "call_incoming"
        const val ON_CALL_ACCEPTED = "call_accepted"
        const val ON_CALL_DECLINED = "call_declined"
        const val ON_CALL_ENDED = "call_ended"
        const val ON_CALL_FAILED = "call_failed"
        const val ON_CALL_BUSY = "call_busy"
        /**
         * The offer, answer and ICE event names match their EMIT counterparts, so the same name is
         * used in both directions.
         */
        const val ON_WEBRTC_OFFER = "webrtc_offer"
        const val ON_WEBRTC_ANSWER = "webrtc_answer"
        const val ON_WEBRTC_ICE = "webrtc_ice"
        const val ON_NEW_PRODUCER = "mediasoup:newProducer"
        const val ON_PARTICIPANT_LEFT = "group:participantLeft"

        const val EMIT_CALL_INITIATE = "call_initiate"
        const val EMIT_CALL_ACCEPT = "call_accept"
        const val EMIT_CALL_DECLINE = "call_decline"
        const val EMIT_CALL_END = "call_end"
        const val EMIT_WEBRTC_OFFER = "webrtc_offer"
        const val EMIT_WEBRTC_ANSWER = "webrtc_answer"
        const val EMIT_WEBRTC_ICE = "webrtc_ice"
        const val EMIT_JOIN = "join"
        const val EMIT_GROUP_JOIN = "group:join"
        const val EMIT_CREATE_TRANSPORT = "mediasoup:createTransport"
        const val EMIT_CONNECT_TRANSPORT = "mediasoup:connectTransport"
        const val EMIT_PRODUCE = "mediasoup:produce"
        const val EMIT_CONSUME = "mediasoup:consume"
        const val EMIT_RESUME_CONSUMER = "mediasoup:resumeConsumer"
        const val EMIT_GET_ROUTER_CAPABILITIES = "mediasoup:getRouterCapabilities"
    }

    fun connect(
        userId: String,
        onConnected: () -> Unit,
        onError: (String) -> Unit = {},
    ) {
        myUserId = userId

        try {
            // Starts on HTTP polling and may upgrade to websocket, allows up to 10 reconnection
            // attempts starting from a 3000 ms delay, and waits 30000 ms for a connection.
            val opts = IO.Options.builder()
                .setTransports(arrayOf("polling","websocket"))
                .setReconnection(true)
                .setReconnectionAttempts(10)
                .setReconnectionDelay(3000)
                .setTimeout(30000)
                .build()

            socket = IO.socket(baseUrl, opts)

            // onConnected fires only for the first connect, not for reconnects
            var isFirstConnect = true
            // join is emitted on every connect, reconnects included, so the server ties userId to
            // the new connection after a drop.
            socket?.on(Socket.EVENT_CONNECT) {
                Log.d(TAG, "✅ Connected — joining as $userId")
                socket?.emit(EMIT_JOIN, userId)
                if (isFirstConnect) {
                    isFirstConnect = false
                    onConnected()
                }
            }

            // Fires for each failed attempt, so onError can be called several times, up to once
            // per reconnection attempt.
            socket?.on(Socket.EVENT_CONNECT_ERROR) { args ->
                val msg = args.firstOrNull()?.toString() ?: "Unknown"
                Log.e(TAG, "Connection error: $msg")
                onError(msg)
            }

            // Only logs; reconnecting is left to the options above.
            socket?.on(Socket.EVENT_DISCONNECT) {
                Log.w(TAG, "Disconnected — will auto-reconnect")
            }

            // Asynchronous: connect returns before onConnected runs.
            socket?.connect()

        } catch (e: URISyntaxException) {
            Log.e(TAG, "Bad URL: ${e.message}")
            onError("Invalid server URL")
        }
    }

    /**
     * The connect, error and disconnect listeners added in connect are not in removeAllListeners'
     * list; they stop mattering once the socket reference is dropped.
     */
    fun disconnect() {
        removeAllListeners()
        socket?.disconnect()
        socket = null
    }

    /**
     * False whenever socket is null, not only after a network drop.
     */
    val isConnected: Boolean get() = socket?.connected() == true

    /**
     * Must be called after connect, since a null socket drops the registration. Each call adds
     * another handler, so registering the same callback twice delivers every event twice.
     * Exceptions from the handler, such as a failed cast of a bad payload, are logged instead of
     * escaping onto the socket's event thread.
     */
    private fun on(event: String, handler: (args: Array<out Any?>) -> Unit) {
        socket?.on(event) { args ->
            Log.d(TAG, "RECV[$event]")
            try { handler(args) } catch (e: Exception) {
                Log.e(TAG, "Handler[$event]: ${e.message}")
            }
        }
    }

    private fun emit(event: String, data: JSONObject) {
        Log.d(TAG, "EMIT[$event] $data")
        socket?.emit(event, data)
    }

    /**
     * The first argument is cast to JSONObject; a missing or non-object payload throws, and on
     * catches it.
     */
    fun onIncomingCall(cb: (JSONObject) -> Unit) = on(ON_CALL_INCOMING) { args -> cb(args[0] as JSONObject) }
    fun onCallAccepted(cb: (JSONObject) -> Unit) = on(ON_CALL_ACCEPTED) { args -> cb(args[0] as JSONObject) }
    /**
     * Declined, failed and busy ignore the payload, so callers get no details.
     */
    fun onCallDeclined(cb: () -> Unit) = on(ON_CALL_DECLINED) { cb() }
    fun onCallEnded(cb: (JSONObject) -> Unit) = on(ON_CALL_ENDED) { args -> cb(args[0] as JSONObject) }
    fun onCallFailed(cb: () -> Unit) = on(ON_CALL_FAILED) { cb() }
    fun onCallBusy(cb: () -> Unit) = on(ON_CALL_BUSY) { cb() }
    fun onWebRtcOffer(cb: (JSONObject) -> Unit) = on(ON_WEBRTC_OFFER) { args -> cb(args[0] as JSONObject) }
    fun onWebRtcAnswer(cb: (JSONObject) -> Unit) = on(ON_WEBRTC_ANSWER) { args -> cb(args[0] as JSONObject) }
    /**
     * The raw payload is logged before the cast, so a malformed candidate still shows up in the
     * log.
     */
    fun onIceCandidate(cb: (JSONObject) -> Unit) = on(ON_WEBRTC_ICE) { args ->
        Log.d(TAG, "📥 RAW ICE received: ${args[0]}")
        cb(args[0] as JSONObject)
    }

    /**
     * callType defaults to "video" when the caller does not pass one.
     */
    fun emitCallInitiate(callerId: String, receiverId: String, callType: String = "video") =
        emit(EMIT_CALL_INITIATE, JSONObject().apply { put("callerId", callerId); put("receiverId", receiverId); put("callType", callType) })

    fun emitCallAccept(callerId: String, receiverId: String) =
        emit(EMIT_CALL_ACCEPT, JSONObject().apply { put("callerId", callerId); put("receiverId", receiverId) })

    fun emitCallDecline(callerId: String, receiverId: String) =
        emit(EMIT_CALL_DECLINE, JSONObject().apply { put("callerId", callerId); put("receiverId", receiverId) })

    fun emitCallEnd(callerId: String, receiverId: String) =
        emit(EMIT_CALL_END, JSONObject().apply { put("callerId", callerId); put("receiverId", receiverId) })

    /**
     * The offer is addressed by receiverId while the answer below is addressed by callerId,
     * sending it back to whoever made the offer.
     */
    fun emitWebRtcOffer(receiverId: String, sdpMap: JSONObject) =
        emit(EMIT_WEBRTC_OFFER, JSONObject().apply { put("receiverId", receiverId); put("sdp", sdpMap) })

    fun emitWebRtcAnswer(callerId: String, sdpMap: JSONObject) =
        emit(EMIT_WEBRTC_ANSWER, JSONObject().apply { put("callerId", callerId); put("sdp", sdpMap) })

    /**
     * Flattens the candidate to its string plus sdpMid and sdpMLineIndex. For example,
     * {"candidate":"c","sdpMLineIndex":1} is sent with sdpMid "0" and sdpMLineIndex 1, and a
     * missing or empty candidate is not sent at all.
     */
    fun emitIceCandidate(receiverId: String, candidateJson: JSONObject) {
        val candidateStr = candidateJson.optString("candidate", "")
        if (candidateStr.isEmpty()) {
            Log.w(TAG, "⚠️ Empty ICE candidate — not sending")
            return
        }
        val data = JSONObject().apply {
            put("receiverId", receiverId)
            put("candidate", candidateStr)
            put("sdpMid", candidateJson.optString("sdpMid", "0"))
            put("sdpMLineIndex", candidateJson.optInt("sdpMLineIndex", 0))
        }
        // take(60) shortens only the log line; the full candidate is sent.
        Log.d(TAG, "📤 EMIT ICE to $receiverId: ${candidateStr.take(60)}")
        emit(EMIT_WEBRTC_ICE, data)
    }

    /**
     * getString throws when userId is absent; on catches it and the callback is skipped.
     */
    fun onParticipantLeft(cb: (userId: String) -> Unit) =
        on(ON_PARTICIPANT_LEFT) { args -> cb(((args[0] as JSONObject).getString("userId"))) }

    fun onNewProducer(cb: (JSONObject) -> Unit) =
        on(ON_NEW_PRODUCER) { args -> cb(args[0] as JSONObject) }

    /**
     * JSONObject.put returns the same object, so the calls chain into one payload.
     */
    fun emitJoinGroup(
        groupId: String,
        userId: String
    ) = emit(
        EMIT_GROUP_JOIN,
        JSONObject()
            .put("groupId", groupId)
            .put("userId", userId)
    )

    fun emitGetRouterCapabilities(
        groupId: String,
        cb: (JSONObject) -> Unit
    ) {
        // The server may answer by event or by ack; only the first answer is delivered
        var called = false

        // Listeners are registered before the emit so an immediate reply event is not missed.
        val events = listOf(
            "mediasoup:routerCapabilities",
            "mediasoup:routerRtpCapabilities",
            "router-rtp-capabilities",
            "routerCapabilities"
        )

        events.forEach { evt ->
            socket?.once(evt) { args ->
                if (!called && args.isNotEmpty()) {
                    called = true
                    Log.d(TAG, "✅ routerCapabilities via EVENT: $evt")
                    // called is set before the cast, so if the first reply fails to parse, later
                    // replies are ignored and cb never runs.
                    try { cb(args[0] as JSONObject) } catch(e: Exception) { Log.e(TAG, "routerCaps parse error: ${e.message}") }
                }
            }
        }

        socket?.emit(EMIT_GET_ROUTER_CAPABILITIES, JSONObject().put("groupId", groupId),
            io.socket.client.Ack { args ->
                if (!called && args.isNotEmpty()) {
                    called = true
                    Log.d(TAG, "✅ routerCapabilities via ACK")
                    try { cb(args[0] as JSONObject) } catch(e: Exception) { Log.e(TAG, "routerCaps ACK parse error: ${e.message}") }
                }
            })
    }

    fun emitCreateTransport(
        groupId: String,
        direction: String,
        cb: (JSONObject) -> Unit
    ) {
        // The server may answer by event or by ack; only the first answer is delivered
        var called = false

        // The second name depends on the argument; direction "send" listens for
        // "mediasoup:transportCreated:send".
        val events = listOf(
            "mediasoup:transportCreated",
            "mediasoup:transportCreated:$direction",
            "transport-created"
        )

        events.forEach { evt ->
            socket?.once(evt) { args ->
                if (!called && args.isNotEmpty()) {
                    called = true
                    Log.d(TAG, "✅ transport created via EVENT: $evt")
                    try { cb(args[0] as JSONObject) } catch(e: Exception) { Log.e(TAG, "transport parse: ${e.message}") }
                }
            }
        }

        socket?.emit(EMIT_CREATE_TRANSPORT, JSONObject().put("groupId", groupId).put("direction", direction),
            io.socket.client.Ack { args ->
                if (!called && args.isNotEmpty()) {
                    called = true
                    Log.d(TAG, "✅ transport created via ACK: $direction")
                    try { cb(args[0] as JSONObject) } catch(e: Exception) { Log.e(TAG, "transport ACK parse: ${e.message}") }
                }
            })
    }

    fun emitConnectTransport(
        transportId: String,
        dtlsParameters: JSONObject,
        cb: () -> Unit
    ) {
        // The ack's arguments are ignored: cb runs for any ack, and never runs if the server sends
        // none.
        socket?.emit(
            EMIT_CONNECT_TRANSPORT,
            JSONObject()
                .put("transportId", transportId)
                .put("dtlsParameters", dtlsParameters),
            io.socket.client.Ack {
                cb()
            }
        )
    }

    fun emitProduce(
        transportId: String,
        kind: String,
        rtpParameters: JSONObject,
        cb: (String) -> Unit
    ) {
        socket?.emit(
            EMIT_PRODUCE,
            JSONObject()
                .put("transportId", transportId)
                .put("kind", kind)
                .put("rtpParameters", rtpParameters),
            io.socket.client.Ack { args ->
                // Expects the ack's first argument to be a JSONObject holding producerId. An empty
                // ack or an error reply without it is logged here rather than thrown on the
                // socket's event thread.
                try {
                    // cb receives only the producerId string, not the rest of the reply.
                    val json = args[0] as JSONObject
                    cb(json.getString("producerId"))
                } catch (e: Exception) { Log.e(TAG, "produce ACK parse: ${e.message}") }
            }
        )
    }

    fun emitConsume(
        groupId: String,
        producerId: String,
        rtpCapabilities: JSONObject,
        cb: (JSONObject) -> Unit
    ) {
        // An empty ack skips cb, and no timeout fires if no ack arrives.
        socket?.emit(
            EMIT_CONSUME,
            JSONObject()
                .put("groupId", groupId)
                .put("producerId", producerId)
                .put("rtpCapabilities", rtpCapabilities),
            io.socket.client.Ack { args ->
                if (args.isNotEmpty()) cb(args[0] as JSONObject)
            }
        )
    }

    /**
     * Fire-and-forget: no ack is requested, so the caller cannot tell whether the resume
     * succeeded.
     */
    fun emitResumeConsumer(consumerId: String) {
        emit(
            EMIT_RESUME_CONSUMER,
            JSONObject().put("consumerId", consumerId)
        )
    }

    /**
     * socket.off with a name removes every handler for it, covering the eleven names listed;
     * one-time reply listeners and the connect-level listeners are not included.
     */
    fun removeAllListeners() {
        listOf(
            ON_CALL_INCOMING, ON_CALL_ACCEPTED, ON_CALL_DECLINED,
            ON_CALL_ENDED, ON_CALL_FAILED, ON_CALL_BUSY,
            ON_WEBRTC_OFFER, ON_WEBRTC_ANSWER, ON_WEBRTC_ICE,
            ON_NEW_PRODUCER, ON_PARTICIPANT_LEFT
        ).forEach { socket?.off(it) }
    }
}
