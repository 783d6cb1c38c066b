package com.evrito

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Keeps a call's audio going: CallForegroundModule.start starts it and it runs in the foreground at
 * once, with an ongoing notification on a channel of its own whose tap opens MainActivity.
 * CallForegroundModule.stop ends it and its notification.
 */
open class CallForegroundService(
    private val channelId: String = "call",
    private val channelName: String = "تماس",
    private val text: String = "تماس در جریان است",
    private val importance: Int = NotificationManager.IMPORTANCE_DEFAULT,
    private val icon: Int = android.R.drawable.sym_call_outgoing,
    private val notificationId: Int = 7341,
) : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)
                ?.createNotificationChannel(NotificationChannel(channelId, channelName, importance))
        }
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(icon)
            .setContentTitle(channelName)
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(open)
            .build()
        startForeground(notificationId, notification)
        return START_NOT_STICKY
    }
}

/** Keeps the app reachable for calls while it is online, with a low-importance ongoing notification. */
class OnlineService : CallForegroundService(
    "online", "آنلاین", "برای دریافت تماس آنلاین هستید", NotificationManager.IMPORTANCE_LOW,
    android.R.drawable.presence_online, 7342,
)
