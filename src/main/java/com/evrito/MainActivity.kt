package com.evrito

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showIncomingCall(intent)
    }

    // The incoming-call notification opens this activity single-top, so a running one gets it here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        showIncomingCall(intent)
    }

    /** An incoming call is shown over the lock screen, with the screen turned on. */
    private fun showIncomingCall(intent: Intent?) {
        if (intent?.getBooleanExtra(CallForegroundModule.EXTRA_INCOMING_CALL, false) != true) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
    }
}
