package com.lorvavio.call.calling.ui

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lorvavio.call.calling.R
import com.lorvavio.call.calling.socket.SocketManager

/**
 * Shows who is calling and the call type. Accept opens the call as callee, which itself accepts once
 * its peer connection exists; Decline tells the caller through the server. Both close this screen.
 */
class IncomingCallActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.incoming_call)

        val baseUrl = intent.getStringExtra("BASE_URL").orEmpty()
        val myUserId = intent.getStringExtra("MY_USER_ID").orEmpty()
        val callerId = intent.getStringExtra("CALLER_ID").orEmpty()
        val callerName = intent.getStringExtra("CALLER_NAME") ?: "Unknown"
        val callType = intent.getStringExtra("CALL_TYPE") ?: "video"

        findViewById<TextView>(R.id.tvCallerName).text = callerName
        findViewById<TextView>(R.id.tvCallType).text = if (callType == "audio") "Audio call" else "Video call"

        findViewById<TextView>(R.id.btnAccept).setOnClickListener {
            startActivity(Intent(this, CallActivity::class.java).apply {
                putExtra(CallActivity.EXTRA_BASE_URL, baseUrl)
                putExtra(CallActivity.EXTRA_MY_USER_ID, myUserId)
                putExtra(CallActivity.EXTRA_TARGET_ID, callerId)
                putExtra(CallActivity.EXTRA_IS_CALLER, false)
                putExtra(CallActivity.EXTRA_CALLER_NAME, callerName)
                putExtra(CallActivity.EXTRA_CALL_TYPE, callType)
            })
            finish()
        }

        findViewById<TextView>(R.id.btnDecline).setOnClickListener {
            // A socket of its own: join tells the server who declines, then the decline goes out.
            val socket = SocketManager(baseUrl)
            socket.connect(userId = myUserId, onConnected = {
                socket.emitCallDecline(callerId = callerId, receiverId = myUserId)
                socket.disconnect()
            })
            finish()
        }
    }
}
