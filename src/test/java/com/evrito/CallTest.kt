/*
 * Drives CallForegroundModule against Robolectric's media player, vibrator, notification manager
 * and activity manager. Reading `calls` does a fresh start(), so a test keeps one module in a
 * local variable when several of its calls must share state. Time is moved with pass(), which runs
 * main-looper tasks, so the module's timeouts are observed only as main-looper work. Robolectric
 * doesn't run started services itself, so foreground() builds the requested service from its
 * intent the way the system would.
 */
package com.evrito

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallTest {
    /**
     * Each read tears the previous bridge down, which invalidates the previous module.
     */
    private val calls get() = start().module<CallForegroundModule>()
    /**
     * Filled in creation order, so players[0] is the first clip the module opened and players[1]
     * the next.
     */
    private val players = mutableListOf<MediaPlayer>()
    private val vibrator get() = shadowOf(app.getSystemService(Vibrator::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun device() {
        // Longer than the waits below: Robolectric's looping player spins once a clip ends.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // Without this the shadow reports no vibrator and nothing vibrates.
        vibrator.setHasVibrator(true)
    }

    /**
     * END is the shadow's state after release().
     */
    private fun released(player: MediaPlayer) = shadowOf(player).state == ShadowMediaPlayer.State.END

    /**
     * Runs every main-looper task due within the given number of seconds.
     */
    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Runs the service that the module asked for, as the system would, and returns its notification. */
    private fun foreground(service: Class<out Service>): Notification {
        // Taking the intent consumes it, so later checks see only what comes after.
        val intent = shadowOf(app).nextStartedService
        assertEquals(service.name, intent.component!!.className)
        // startCommand runs onStartCommand, whose startForeground call records the notification
        // read on the next line.
        val started = Robolectric.buildService(service, intent).create().startCommand(0, 1).get()
        return shadowOf(started).lastForegroundNotification
    }

    @Test
    fun callServiceRunsInTheForegroundUntilStopped() {
        val module = calls
        call(module::start)
        // Peek leaves the intent in place for foreground() to take.
        assertEquals("com.evrito.CALL_FGS_START", shadowOf(app).peekNextStartedService().action)
        // setOngoing(true) in the service shows up as FLAG_ONGOING_EVENT.
        assertTrue(foreground(CallForegroundService::class.java).flags and Notification.FLAG_ONGOING_EVENT != 0)
        call(module::stop)
        assertEquals(CallForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun onlineServiceRunsInTheForegroundUntilStopped() {
        val module = calls
        assertEquals("started", call(module::startOnlineService))
        // OnlineService passes "online" as the channel id to CallForegroundService.
        assertEquals("online", foreground(OnlineService::class.java).channelId)
        call(module::stopOnlineService)
        assertEquals(OnlineService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun ringingLoopsTheBundledClipAndStopsAfterAMinute() {
        // mode=2 is AudioManager.RINGER_MODE_NORMAL.
        assertEquals("sound=true,source=bundled,vibrate=true,mode=2", call(calls::startRinging))
        val player = players.single()
        assertTrue(player.isPlaying && player.isLooping)
        assertTrue(vibrator.isVibrating)
        // Repeat index 0 loops the vibration pattern from its start.
        assertEquals(0, vibrator.repeat)
        // Still playing at 59 s but released by 61 s, so the ringing timeout falls between the
        // two, at one minute.
        pass(59)
        assertTrue(player.isPlaying)
        pass(2)
        assertTrue(released(player))
        assertTrue(vibrator.isCancelled)
    }

    @Test
    fun ringerModeDecidesSoundAndVibration() {
        val audio = app.getSystemService(AudioManager::class.java)!!
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        val module = calls
        // In silent mode the module resolves "silent_mode" without sound or vibration.
        assertEquals("silent_mode", call(module::startRinging))
        assertFalse(vibrator.isVibrating)
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        // In vibrate mode (mode=1) it vibrates but opens no clip, so no player is ever created.
        assertEquals("sound=false,source=none,vibrate=true,mode=1", call(module::startRinging))
        assertTrue(players.isEmpty())
        call(module::stopRinging)
        assertTrue(vibrator.isCancelled)
    }

    @Test
    fun ringbackLoopsUntilStoppedOrThreeMinutes() {
        val module = calls
        // Stopping releases the first player; the next start must open a new one rather than reuse
        // it.
        assertEquals("ok", call(module::startRingback))
        call(module::stopRingback)
        assertTrue(released(players[0]))
        call(module::startRingback)
        // Playing at 170 s and released by 181 s puts the ringback limit at three minutes.
        pass(170)
        assertTrue(players[1].isPlaying && players[1].isLooping)
        pass(11)
        assertTrue(released(players[1]))
    }

    @Test
    fun capabilitiesAndFullScreenIntentSettings() {
        val module = calls
        @Suppress("UNCHECKED_CAST")
        val capabilities = (call(module::getIncomingCallCapabilities) as com.facebook.react.bridge.WritableMap).toHashMap()
        // Exactly these three keys, with no others.
        assertEquals(setOf("notificationsEnabled", "fullScreenIntent", "sdk"), capabilities.keys)
        // The test expects the reported SDK level to be 35.
        assertEquals(35, capabilities["sdk"])
        call(module::openFullScreenIntentSettings)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.action)
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.evrito", settings.dataString)
    }

    @Test
    fun incomingCallNotificationOpensMainActivityOverTheLockScreen() {
        val module = calls
        // A second incoming call replaces the first, so one notification remains and it shows the
        // later caller.
        assertEquals("shown", call { module.showIncomingCall("c1", "Ali", "calling", it) })
        assertEquals("shown", call { module.showIncomingCall("c2", "Sara", "calling", it) })
        val notification = notifications.single()
        assertEquals("incoming_call", notification.channelId)
        assertEquals("Sara", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("calling", notification.extras.getString(Notification.EXTRA_TEXT))
        // The full-screen and tap intents carry the same Intent, including the call id.
        val intent = shadowOf(notification.fullScreenIntent).savedIntent
        assertEquals(intent, shadowOf(notification.contentIntent).savedIntent)
        assertEquals("c2", intent.getStringExtra("callId"))

        // A launch without the incoming-call extra leaves lock-screen display off until
        // onNewIntent delivers the extra.
        val plain = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(shadowOf(plain.get()).showWhenLocked)
        plain.newIntent(intent)
        assertTrue(shadowOf(plain.get()).showWhenLocked && shadowOf(plain.get()).turnScreenOn)
        // A cold launch with the same intent reaches showIncomingCall through onCreate.
        val launched = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertTrue(shadowOf(launched).showWhenLocked && shadowOf(launched).turnScreenOn)

        call(module::cancelIncomingCall)
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun lastExitIsReportedOnce() {
        val manager = app.getSystemService(ActivityManager::class.java)!!
        // Registers one ANR exit of this app, with a trace stream, for getLastExitInfo to read.
        shadowOf(manager).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName).setPid(42)
                .setReason(ApplicationExitInfo.REASON_ANR).setStatus(0).setImportance(100).setTimestamp(1000L)
                .setDescription("input").setTraceInputStream("main thread blocked".byteInputStream()).build()
        )
        val module = calls
        @Suppress("UNCHECKED_CAST")
        val exit = (call(module::getLastExitInfo) as com.facebook.react.bridge.WritableMap).toHashMap()
        assertEquals("anr", exit["reasonName"])
        assertEquals("main thread blocked", exit["trace"])
        // The timestamp arrives as a double, since JS numbers are doubles.
        assertEquals(1000.0, exit["timestamp"])
        // The same exit isn't reported twice, so the module has to remember which one it last
        // handed out.
        assertNull(call(module::getLastExitInfo))
    }

    @Test
    fun bridgeTeardownStopsRingingAndRingback() {
        val module = calls
        assertEquals(5, module.getConstants()["version"])
        call(module::startRinging)
        call(module::startRingback)
        // clear() calls invalidate on every module, which must release both players and cancel
        // vibration.
        app.reactNativeHost.clear()
        assertTrue(players.all(::released))
        assertTrue(vibrator.isCancelled)
    }
}
