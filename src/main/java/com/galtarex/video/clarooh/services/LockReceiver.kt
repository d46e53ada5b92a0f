/*
 * When the screen turns off or on, or the user unlocks, disables the keyguard and brings
 * VideoActivity to the front. The receiver keeps its registration state in a shared-preferences
 * flag through Shared, so register and unregister can be called from different places without
 * double registration. startApp unregisters first and then launches the activity, and
 * isDeviceLocked reports whether the keyguard or a dark screen blocks input.
 */
package com.galtarex.video.clarooh.services

import android.annotation.TargetApi
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager
import android.util.Log
import androidx.annotation.RequiresApi
import com.galtarex.video.clarooh.activity.VideoActivity
import com.galtarex.video.clarooh.utilities.Shared

/**
 * On screen off, screen on or user present, dismisses the keyguard and brings VideoActivity to the front.
 */
class LockReceiver : BroadcastReceiver() {
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)


        @TargetApi(Build.VERSION_CODES.ECLAIR)
        override fun onReceive(context: Context, intent: Intent) {
            val intentAction = intent.action
                // Any other action only writes a log line.
                if(intentAction == Intent.ACTION_SCREEN_OFF || intentAction == Intent.ACTION_SCREEN_ON || intentAction == Intent.ACTION_USER_PRESENT ) {
                    // unlock the phone to foreground
                    val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                    // The lock object is local, so nothing keeps it for a later reenableKeyguard.
                    val mLock = keyguardManager.newKeyguardLock("MyApp")
                    mLock.disableKeyguard() // dismiss the password lock

                    // open your application
                    startApp(context)
                }
                else
                {
                    Log.e("Screen off ","UNLOCKED")
                }

    }
    fun startApp(applicationContext : Context)
        {
            try {
                // The receiver unregisters itself, clearing the stored flag, before the activity
                // starts, so VideoActivity can register it again. An exception is logged and the
                // finally block still starts VideoActivity.
                unregister(applicationContext)
            }
            catch (e: Exception)
            {
               Log.e("error","$e")
            }
            finally {
                val i = Intent(applicationContext, VideoActivity::class.java)
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                applicationContext.startActivity(i)
            }

        }

    /**
     * Registration state is kept in shared preferences.
     */
    private fun isRegistered(context: Context): Boolean {
        return Shared.getIsRegistered(context)

    }

    private fun setRegistered(context: Context, registered: Boolean) {
        return Shared.setRegistered(context,registered)
    }

    /**
     * The first call sets the flag, registers and returns registerReceiver's result, and a later
     * call returns null without registering. The finally block leaves the flag true even if
     * registerReceiver throws.
     */
    fun register(context: Context, filter: IntentFilter?): Intent? {
        var intent: Intent?
        try {
            if (!isRegistered(context)) {
                setRegistered(context, true)
                intent = context.registerReceiver(this, filter)
            } else {
                intent = null
            }
        } finally {
            setRegistered(context, true)
        }
        return intent
    }

    /**
     * Returns false when the flag is already clear.
     */
    fun unregister(context: Context): Boolean {
        if (!isRegistered(context)) {
            return false
        }
        return unregisterInternal(context)
    }

    /**
     * If unregisterReceiver throws, the flag stays true and the exception reaches the caller, such
     * as startApp.
     */
    private fun unregisterInternal(context: Context): Boolean {
        if (isRegistered(context)) {
            context.unregisterReceiver(this)
        }
        setRegistered(context, false)
        return true
    }



    /**
     * Returns true when keyguard restricted input mode is on, or when the screen is not on or
     * interactive.
     */
    fun isDeviceLocked(context: Context): Boolean {
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            return true
        } else {
            // API 20 and later use isInteractive, and older versions use isScreenOn.
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
            val isScreenOn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) powerManager!!.isInteractive else powerManager!!.isScreenOn
            if (!isScreenOn) {
                return true
            } else {
                return false
            }
        }
    }

}
