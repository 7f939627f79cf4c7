/*
 * Turns Flutter method-channel requests into Android call screens and sends events back to
 * Flutter. Each request reads its arguments, replies with an error if a required one is missing,
 * and otherwise starts one activity with those arguments as intent extras. Call-state queries and
 * ending a call are passed to CallActivity and CallService. Events can be emitted from any thread,
 * because the sink is always called on the main looper.
 */
package com.lorvavio.call.calling

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.lorvavio.call.calling.service.CallService
import com.lorvavio.call.calling.ui.CallActivity
import com.lorvavio.call.calling.ui.GroupCallActivity
import com.lorvavio.call.calling.ui.IncomingCallActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Handles all MethodChannel calls from Flutter (startSingleCall, endCall, etc.)
 * and emits all EventChannel events back to Flutter via a shared sink provider.
 */
class CallingBridge(
    private val context: Context,
    private val sinkProvider: () -> EventChannel.EventSink?,
) : MethodChannel.MethodCallHandler {

    /**
     * These fields hold the arguments of the most recent startSingleCall and are only overwritten
     * there; group and incoming calls leave them unchanged.
     */
    private var lastCallBaseUrl          = ""
    private var lastCallMyUserId         = ""
    private var lastCallTargetId         = ""
    private var lastCallIsCaller: Boolean = true
    private var lastCallCallerName       = ""
    private var lastCallReceiverImage    = ""
    private var lastCallType             = "video"

    // ─── Event emission ───────────────────────────────────────────────────────

    fun emitEvent(type: String, data: Map<String, Any?> = emptyMap()) {
        // The copy adds a "type" key, so a "type" entry in data is replaced, and the caller's map
        // is never changed.
        val event = data.toMutableMap().also { it["type"] = type }
        // The Flutter event sink must be called on the platform (main) thread. The sink is fetched
        // when the posted block runs, so if no listener is attached then, the event is dropped
        // without error.
        Handler(Looper.getMainLooper()).post {
            sinkProvider()?.success(event)
        }
    }

    // ─── MethodChannel handler ────────────────────────────────────────────────

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {

            // ── Start group call ──────────────────────────────────────────────
            "startGroupCall" -> {
                // The Elvis return sends the error and leaves onMethodCall, so no activity starts
                // for an incomplete request.
                val baseUrl     = call.argument<String>("baseUrl")     ?: return result.error("ERR", "Missing baseUrl",     null)
                val myUserId    = call.argument<String>("myUserId")    ?: return result.error("ERR", "Missing myUserId",    null)
                val groupId     = call.argument<String>("groupId")     ?: return result.error("ERR", "Missing groupId",     null)
                // Optional arguments fall back to defaults: callerName "", isIncoming false,
                // isVideo true, avatarUrl "".
                val callerName  = call.argument<String>("callerName")  ?: ""
                val isIncoming  = call.argument<Boolean>("isIncoming") ?: false
                val isVideo     = call.argument<Boolean>("isVideo")    ?: true
                val avatarUrl   = call.argument<String>("avatarUrl")   ?: ""

                val intent = Intent(context, GroupCallActivity::class.java).apply {
                    // The Context may not be an Activity, and starting an activity from a
                    // non-Activity Context requires NEW_TASK.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra("BASE_URL",     baseUrl)
                    putExtra("MY_USER_ID",   myUserId)
                    putExtra("GROUP_ID",     groupId)
                    putExtra("CALLER_NAME",  callerName)
                    // The Boolean isVideo is sent under the key VIDEO_TYPE, while single and
                    // incoming calls send a String under CALL_TYPE.
                    putExtra("VIDEO_TYPE",   isVideo)
                    putExtra("IS_INCOMING",  isIncoming)
                    putExtra("GROUP_AVATAR", avatarUrl)
                }
                context.startActivity(intent)
                // Success only means the launch was requested, not that the call connected.
                result.success(null)
            }

            // ── Start single call ─────────────────────────────────────────────
            "startSingleCall" -> {
                val baseUrl      = call.argument<String>("baseUrl")      ?: return result.error("ERR", "Missing baseUrl",      null)
                val myUserId     = call.argument<String>("myUserId")     ?: return result.error("ERR", "Missing myUserId",     null)
                val targetUserId = call.argument<String>("targetUserId") ?: return result.error("ERR", "Missing targetUserId", null)
                val callType     = call.argument<String>("callType")     ?: "video"
                // Without a callerName, the target's id is shown; for example, targetUserId "u42"
                // gives callerName "u42".
                val callerName   = call.argument<String>("callerName")   ?: targetUserId
                val avatarUrl    = call.argument<String>("avatarUrl")    ?: ""
                val isCaller     = call.argument<Boolean>("isCaller")    ?: true

                // Remember the last call's parameters
                lastCallBaseUrl       = baseUrl
                // These are stored before the launch, so they reflect this request even if the
                // activity fails to start.
                lastCallMyUserId      = myUserId
                lastCallTargetId      = targetUserId
                lastCallIsCaller      = isCaller
                lastCallCallerName    = callerName
                lastCallReceiverImage = avatarUrl
                lastCallType          = callType

                val intent = Intent(context, CallActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra("BASE_URL",       baseUrl)
                    putExtra("MY_USER_ID",     myUserId)
                    putExtra("TARGET_ID",      targetUserId)
                    putExtra("IS_CALLER",      isCaller)
                    putExtra("CALLER_NAME",    callerName)
                    putExtra("OPPONENT_IMAGE", avatarUrl)
                    putExtra("CALL_TYPE",      callType)
                }
                context.startActivity(intent)
                result.success(null)
            }

            // ── Show incoming call ────────────────────────────────────────────
            "showIncomingCall" -> {
                val baseUrl    = call.argument<String>("baseUrl")    ?: return result.error("ERR", "Missing baseUrl",    null)
                val myUserId   = call.argument<String>("myUserId")   ?: return result.error("ERR", "Missing myUserId",   null)
                val callerId   = call.argument<String>("callerId")   ?: return result.error("ERR", "Missing callerId",   null)
                // An incoming call with no name is shown as "Unknown", unlike the other calls'
                // fallbacks.
                val callerName = call.argument<String>("callerName") ?: "Unknown"
                val callType   = call.argument<String>("callType")   ?: "video"

                val intent = Intent(context, IncomingCallActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra("BASE_URL",    baseUrl)
                    putExtra("MY_USER_ID",  myUserId)
                    putExtra("CALLER_ID",   callerId)
                    putExtra("CALLER_NAME", callerName)
                    putExtra("CALL_TYPE",   callType)
                }
                context.startActivity(intent)
                result.success(null)
            }

            // ── Bring existing call to front ──────────────────────────────────
            "bringCallToFront" -> {
                Log.d("CallingBridge", "bringCallToFront | isCallActive=${CallActivity.isCallActive()}")
                // A new CallActivity is started only if a call is already running. With
                // SINGLE_TOP, an instance already at the top gets the intent instead of a new copy
                // being created, so its state is kept. No extras are attached.
                if (CallActivity.isCallActive()) {
                    val intent = Intent(context, CallActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    }
                    context.startActivity(intent)
                }
                // The result is success even when there was no call to bring forward.
                result.success(null)
            }

            // ── Check if call is active ───────────────────────────────────────
            "isCallActive" -> {
                result.success(CallActivity.isCallActive())
            }

            // ── End call ──────────────────────────────────────────────────────
            "endCall" -> {
                // Ending a call only stops CallService; any open call activity is not closed here.
                CallService.stop(context)
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }
}
