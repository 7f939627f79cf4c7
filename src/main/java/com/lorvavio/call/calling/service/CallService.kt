package com.lorvavio.call.calling.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Keeps the app in the foreground while a call runs, with an ongoing notification that shows the
 * other party's (or the group's) name.
 */
class CallService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val name = intent?.getStringExtra(EXTRA_NAME).orEmpty()
        val isGroupCall = intent?.getBooleanExtra(EXTRA_GROUP, false) == true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(NotificationChannel(CHANNEL_ID, "Calls", NotificationManager.IMPORTANCE_LOW))
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_outgoing)
            .setContentTitle(if (isGroupCall) "Group call" else "Ongoing call")
            .setContentText(name)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        // A call that the system stops is over; the service is not restarted without it.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "calls"
        private const val NOTIFICATION_ID = 1001
        private const val EXTRA_NAME = "NAME"
        private const val EXTRA_GROUP = "IS_GROUP_CALL"

        fun start(context: Context, name: String, isGroupCall: Boolean = false) {
            val intent = Intent(context, CallService::class.java)
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_GROUP, isGroupCall)
            ContextCompat.startForegroundService(context, intent)
        }

        /** Safe to call when nothing runs or twice in a row: stopping a stopped service does nothing. */
        fun stop(context: Context) {
            context.stopService(Intent(context, CallService::class.java))
        }
    }
}
