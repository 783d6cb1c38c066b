/*
 * Exposes call-related Android features to React Native JavaScript: starting and stopping two
 * foreground services, ringing and vibrating for an incoming call, looping a ringback tone while
 * dialing, showing a full-screen incoming-call notification, and reporting the app's last recorded
 * process exit. Players, the ringtone and the vibrator are held in companion-object fields, so
 * every instance of the module reads and clears the same state. Each start method first clears its
 * earlier playback, then starts the new one and arms a main-thread timer that stops it later. The
 * matching stop method, the timer and invalidate all go through the same internal stop helpers.
 */
package com.evrito

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * None of the methods rejects its promise; failures come back as null, a status string, or
 * "error:" followed by the exception's simple class name, so JavaScript callers must check the
 * resolved value.
 */
class CallForegroundModule(private val reactContext: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "CallForegroundModule"

    /**
     * Sent to JavaScript once as a module constant, so callers can read it without a bridge call.
     */
    override fun getConstants(): Map<String, Any> = mapOf("version" to 5)

    @ReactMethod
    fun start(promise: Promise) {
        try {
            // The POST_NOTIFICATIONS runtime permission exists only from API 33, and here a
            // missing grant is only logged and does not stop the service from starting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val granted =
                        ContextCompat.checkSelfPermission(
                                reactContext,
                                Manifest.permission.POST_NOTIFICATIONS
                        ) == PackageManager.PERMISSION_GRANTED
                if (!granted) {
                    Log.i(TAG, "POST_NOTIFICATIONS not granted; starting FGS anyway")
                }
            }
            val i =
                    Intent(reactContext, CallForegroundService::class.java)
                            .setAction("com.evrito.CALL_FGS_START")
            // On API 26 and later this obliges CallForegroundService to enter the foreground soon
            // after it starts; if it throws, the error is logged and the promise still resolves
            // with null.
            ContextCompat.startForegroundService(reactContext, i)
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to start call foreground service", t)
        }
        promise.resolve(null)
    }

    @ReactMethod
    fun stop(promise: Promise) {
        try {
            val i = Intent(reactContext, CallForegroundService::class.java)
            // Stops the service whatever action it was started with, since the intent names only
            // the component.
            reactContext.stopService(i)
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to stop call foreground service", t)
        }
        promise.resolve(null)
    }

    // Rings (bundled clip, else the system ringtone) and vibrates until stopped or RING_MAX_MS elapses.
    @ReactMethod
    fun startRinging(promise: Promise) {
        try {
            // Clears any earlier ring, its timer and its vibration first, so repeated calls never
            // leave two players or two vibrations running.
            stopRingingInternal()
            val audio = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val mode = audio.ringerMode
            // Silent mode returns before the vibration step and before the timer is armed, so
            // nothing plays or vibrates.
            if (mode == AudioManager.RINGER_MODE_SILENT) {
                promise.resolve("silent_mode")
                return
            }
            var played = false
            var source = "none"
            // In vibrate mode this block is skipped and the code falls through to vibration,
            // giving a result such as "sound=false,source=none,vibrate=true,mode=1".
            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                // A bundled clip takes precedence over the OS ringtone
                val bundled = playRawLoop("incoming_call", AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                if (bundled != null) {
                    ringPlayer = bundled
                    played = true
                    source = "bundled"
                } else {
                    try {
                        val ringtoneUri =
                                RingtoneManager.getActualDefaultRingtoneUri(
                                        reactContext,
                                        RingtoneManager.TYPE_RINGTONE
                                )
                                        ?: RingtoneManager.getDefaultUri(
                                                RingtoneManager.TYPE_RINGTONE
                                        )
                        val r = RingtoneManager.getRingtone(reactContext, ringtoneUri)
                        if (r != null) {
                            r.audioAttributes =
                                    AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                            .build()
                            // Looping is set only on API 28 and later; on older systems the
                            // ringtone plays once, and the vibration and timer still run.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                r.setLooping(true)
                            }
                            r.play()
                            ringtone = r
                            played = true
                            source = "system"
                        }
                    } catch (t: Throwable) {
                        Log.w(TAG, "ringtone failed", t)
                    }
                }
            }
            var vibrated = false
            try {
                val vib = reactContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                if (vib != null && vib.hasVibrator()) {
                    // The waveform is off/on pairs in milliseconds: no delay, buzz 800, pause 600,
                    // buzz 800, pause 1500.
                    val pattern = longArrayOf(0, 800, 600, 800, 1500)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // A repeat index of 0 restarts the waveform from its first entry, so it
                        // vibrates until cancel() is called in stopRingingInternal.
                        vib.vibrate(VibrationEffect.createWaveform(pattern, 0))
                    } else {
                        @Suppress("DEPRECATION") vib.vibrate(pattern, 0)
                    }
                    activeVibrator = vib
                    vibrated = true
                }
            } catch (t: Throwable) {
                Log.w(TAG, "vibration failed", t)
            }
            // Removing the earlier timer before posting makes the 60-second limit count from this
            // call rather than from an earlier ring.
            mainHandler.removeCallbacks(autoStop)
            mainHandler.postDelayed(autoStop, RING_MAX_MS)
            // Reports the outcome as text, for example
            // "sound=true,source=bundled,vibrate=true,mode=2" when the bundled clip plays in
            // normal mode.
            promise.resolve("sound=$played,source=$source,vibrate=$vibrated,mode=$mode")
        } catch (t: Throwable) {
            Log.w(TAG, "startRinging failed", t)
            promise.resolve("error:${t.javaClass.simpleName}")
        }
    }

    @ReactMethod
    fun stopRinging(promise: Promise) {
        stopRingingInternal()
        promise.resolve(null)
    }

    // Dialing ringback: bundled raw "ringback" resource played with voice-communication
    // usage, looped until stopped or RINGBACK_MAX_MS elapses.
    @ReactMethod
    fun startRingback(promise: Promise) {
        try {
            // Releases any ringback already playing, so calling this twice restarts the tone
            // instead of layering two loops.
            releasePlayer(ringbackPlayer)
            ringbackPlayer = null
            val mp = playRawLoop("ringback", AudioAttributes.USAGE_VOICE_COMMUNICATION)
            ringbackPlayer = mp
            // The timer is armed even when the resource is missing; in that case it only clears a
            // null player when it fires.
            mainHandler.removeCallbacks(ringbackAutoStop)
            mainHandler.postDelayed(ringbackAutoStop, RINGBACK_MAX_MS)
            promise.resolve(if (mp != null) "ok" else "no_resource")
        } catch (t: Throwable) {
            Log.w(TAG, "startRingback failed", t)
            promise.resolve("error:${t.javaClass.simpleName}")
        }
    }

    @ReactMethod
    fun stopRingback(promise: Promise) {
        stopRingbackInternal()
        promise.resolve(null)
    }

    /**
     * Shared by stopRingback, the ringbackAutoStop timer and invalidate; removing the timer first
     * keeps it from firing later against a new ringback.
     */
    private fun stopRingbackInternal() {
        mainHandler.removeCallbacks(ringbackAutoStop)
        releasePlayer(ringbackPlayer)
        ringbackPlayer = null
    }

    /**
     * Looks up a raw resource by name at run time and returns a player that is already looping, or
     * null when the resource is absent or any step fails.
     */
    private fun playRawLoop(resName: String, usage: Int): MediaPlayer? {
        var created: MediaPlayer? = null
        return try {
            val resId = reactContext.resources.getIdentifier(resName, "raw", reactContext.packageName)
            // getIdentifier returns 0 when no raw resource has that name, so the caller gets null
            // and falls back or reports "no_resource".
            if (resId == 0) return null
            // The player is stored in created before it is set up, so the catch block can release
            // a half-built player and free its native resources.
            MediaPlayer().also { created = it }.apply {
                setAudioAttributes(
                        AudioAttributes.Builder()
                                .setUsage(usage)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build()
                )
                // use closes the asset descriptor right after setDataSource.
                reactContext.resources.openRawResourceFd(resId).use {
                    setDataSource(it.fileDescriptor, it.startOffset, it.length)
                }
                isLooping = true
                // prepare() runs synchronously on the calling thread, so start() is never called
                // on an unprepared player.
                prepare()
                start()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "playRawLoop($resName) failed", t)
            releasePlayer(created)
            null
        }
    }

    /**
     * stop() can throw on a player that never reached the prepared state; its own try keeps
     * release() running anyway.
     */
    private fun releasePlayer(mp: MediaPlayer?) {
        try { mp?.stop() } catch (_: Throwable) {}
        try { mp?.release() } catch (_: Throwable) {}
    }

    /**
     * Used by startRinging before each ring, by stopRinging, by the autoStop timer and by
     * invalidate; each step catches its own errors so the later steps still run.
     */
    private fun stopRingingInternal() {
        mainHandler.removeCallbacks(autoStop)
        try { ringtone?.stop() } catch (_: Throwable) {}
        ringtone = null
        releasePlayer(ringPlayer)
        ringPlayer = null
        try { activeVibrator?.cancel() } catch (_: Throwable) {}
        activeVibrator = null
    }

    /**
     * Called when the React context is torn down; it stops the ringing and the ringback so neither
     * keeps going with no JavaScript left to stop it.
     */
    override fun invalidate() {
        stopRingingInternal()
        stopRingbackInternal()
        super.invalidate()
    }

    @ReactMethod
    fun startOnlineService(promise: Promise) {
        try {
            // Unlike start(), this reports "started" or an error string, so the caller can tell
            // whether the service launch was refused.
            ContextCompat.startForegroundService(
                    reactContext,
                    Intent(reactContext, OnlineService::class.java)
            )
            promise.resolve("started")
        } catch (t: Throwable) {
            Log.w(TAG, "startOnlineService failed", t)
            promise.resolve("error:${t.javaClass.simpleName}")
        }
    }

    @ReactMethod
    fun stopOnlineService(promise: Promise) {
        try {
            reactContext.stopService(Intent(reactContext, OnlineService::class.java))
        } catch (t: Throwable) {
            Log.w(TAG, "stopOnlineService failed", t)
        }
        promise.resolve(null)
    }

    // --- Direct incoming-call notification ---
    @ReactMethod
    fun getIncomingCallCapabilities(promise: Promise) {
        val m = Arguments.createMap()
        val nm = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        m.putBoolean("notificationsEnabled", nm.areNotificationsEnabled())
        // canUseFullScreenIntent exists only from API 34; older versions report true.
        m.putBoolean(
            "fullScreenIntent",
            if (Build.VERSION.SDK_INT >= 34) nm.canUseFullScreenIntent() else true
        )
        m.putInt("sdk", Build.VERSION.SDK_INT)
        promise.resolve(m)
    }

    // Opens the full-screen intent settings (Android 14+), otherwise the app's notification settings
    @ReactMethod
    fun openFullScreenIntentSettings(promise: Promise) {
        try {
            val intent =
                if (Build.VERSION.SDK_INT >= 34) {
                    Intent(
                        android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        android.net.Uri.parse("package:" + reactContext.packageName)
                    )
                } else {
                    Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, reactContext.packageName)
                }
            // NEW_TASK is required because the application context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactContext.startActivity(intent)
        } catch (t: Throwable) {
            Log.w(TAG, "openFullScreenIntentSettings failed", t)
        }
        promise.resolve(null)
    }

    @ReactMethod
    fun showIncomingCall(callId: String, title: String, text: String, promise: Promise) {
        try {
            val nm =
                reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is created only when it does not exist yet, so later calls never
                // change a channel's settings once it is made.
                if (nm.getNotificationChannel(INCOMING_CHANNEL) == null) {
                    val ch =
                        android.app.NotificationChannel(
                            INCOMING_CHANNEL,
                            "تماس ورودی",
                            android.app.NotificationManager.IMPORTANCE_HIGH
                        )
                    // Both the channel and the notification are silent; in this module, call sound
                    // and vibration come from startRinging.
                    ch.setSound(null, null)
                    ch.enableVibration(false)
                    ch.lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
                    nm.createNotificationChannel(ch)
                }
            }
            // FLAG_UPDATE_CURRENT swaps in the newest extras, such as callId, for a matching
            // pending intent, and FLAG_IMMUTABLE keeps other apps from changing them.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // Opens MainActivity with the call extras; used both as tap and full-screen intent.
            val tap =
                Intent(reactContext, MainActivity::class.java)
                    .setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                    )
                    .putExtra(EXTRA_INCOMING_CALL, true)
                    .putExtra("callId", callId)
            // The fixed request code 1 means every call shares one pending intent, so the latest
            // callId replaces any earlier one.
            val pi = PendingIntent.getActivity(
                reactContext, 1, tap, flags
            )
            // The timeout is RING_MAX_MS, so the notification and the ringing end together.
            val builder = androidx.core.app.NotificationCompat.Builder(reactContext, INCOMING_CHANNEL)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(title)
                .setContentText(text)
                .setCategory(androidx.core.app.NotificationCompat.CATEGORY_CALL)
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_MAX)
                .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(true)
                .setSilent(true)
                .setTimeoutAfter(RING_MAX_MS)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true)
            // The fixed ID makes a new incoming call replace any notification already shown, and
            // lets cancelIncomingCall remove it without a call ID.
            nm.notify(INCOMING_NOTIFICATION_ID, builder.build())
            promise.resolve("shown")
        } catch (t: Throwable) {
            Log.w(TAG, "showIncomingCall failed", t)
            promise.resolve("error:${t.javaClass.simpleName}")
        }
    }

    @ReactMethod
    fun cancelIncomingCall(promise: Promise) {
        try {
            val nm =
                reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            // Errors are ignored; cancelling when no notification is showing does nothing.
            nm.cancel(INCOMING_NOTIFICATION_ID)
        } catch (_: Throwable) {}
        promise.resolve(null)
    }

    // Returns the most recent process exit that hasn't been reported yet, with the
    // system's process trace (first 6000 chars) included. Each exit is only returned
    // once, tracked by its timestamp.
    @ReactMethod
    fun getLastExitInfo(promise: Promise) {
        try {
            // getHistoricalProcessExitReasons exists only from API 30, so older devices always get
            // null.
            if (Build.VERSION.SDK_INT < 30) {
                promise.resolve(null)
                return
            }
            val am = reactContext.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            // A pid of 0 means any process of this package, and maxNum 1 limits the list to the
            // newest exit.
            val exits = am.getHistoricalProcessExitReasons(reactContext.packageName, 0, 1)
            val latest = exits.firstOrNull()
            val prefs = reactContext.getSharedPreferences("diag_exit", Context.MODE_PRIVATE)
            // With no stored value the default is 0, so the first exit ever read is reported; a
            // repeated timestamp means this exit was already returned.
            if (latest == null || prefs.getLong("last_ts", 0L) == latest.timestamp) {
                promise.resolve(null)
                return
            }
            // The timestamp is saved before the trace is read and the map is built, so an error
            // after this point still marks the exit as reported.
            prefs.edit().putLong("last_ts", latest.timestamp).apply()

            val trace =
                try {
                    // The trace stream can be null for some exit reasons, and take keeps at most
                    // the first 6000 characters.
                    latest.traceInputStream?.use { stream ->
                        stream.bufferedReader().readText().take(6000)
                    }
                } catch (_: Throwable) {
                    null
                }
            val map = Arguments.createMap()
            map.putInt("reason", latest.reason)
            map.putString("reasonName", reasonName(latest.reason))
            map.putString("description", latest.description)
            // The bridge map has no long type, so the millisecond timestamp is sent as a double.
            map.putDouble("timestamp", latest.timestamp.toDouble())
            map.putInt("status", latest.status)
            map.putInt("importance", latest.importance)
            map.putString("trace", trace)
            promise.resolve(map)
        } catch (t: Throwable) {
            Log.w(TAG, "getLastExitInfo failed", t)
            promise.resolve(null)
        }
    }

    /**
     * Maps the known exit reason codes to short names; any other code becomes "other_" followed by
     * the number.
     */
    private fun reasonName(r: Int): String = when (r) {
        android.app.ApplicationExitInfo.REASON_EXIT_SELF -> "exit_self"
        android.app.ApplicationExitInfo.REASON_SIGNALED -> "signaled"
        android.app.ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory"
        android.app.ApplicationExitInfo.REASON_CRASH -> "crash"
        android.app.ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash_native"
        android.app.ApplicationExitInfo.REASON_ANR -> "anr"
        android.app.ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "init_failure"
        android.app.ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission_change"
        android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive_resource"
        android.app.ApplicationExitInfo.REASON_USER_REQUESTED -> "user_requested"
        android.app.ApplicationExitInfo.REASON_USER_STOPPED -> "user_stopped"
        android.app.ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency_died"
        else -> "other_$r"
    }

    /**
     * These fields are static, so playback started by one module instance can be stopped by
     * another.
     */
    companion object {
        private const val TAG = "CallForegroundModule"
        private const val INCOMING_CHANNEL = "incoming_call"
        private const val INCOMING_NOTIFICATION_ID = 7343
        const val EXTRA_INCOMING_CALL = "incoming_call"
        /**
         * 60 seconds; used both for the ringing timer and for the notification timeout.
         */
        private const val RING_MAX_MS = 60000L
        private const val RINGBACK_MAX_MS = 180000L // caps the loop at 3 min
        /**
         * Runs the stop timers on the main thread.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
        private var ringtone: Ringtone? = null
        private var ringPlayer: MediaPlayer? = null
        private var ringbackPlayer: MediaPlayer? = null
        private var activeVibrator: Vibrator? = null
    }

    /**
     * Each instance has its own Runnables, and removeCallbacks matches by identity, so an instance
     * cancels only the timers it posted itself.
     */
    private val autoStop = Runnable { stopRingingInternal() }
    private val ringbackAutoStop = Runnable { stopRingbackInternal() }
}
