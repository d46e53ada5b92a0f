package com.galtarex.video.clarooh

import androidx.multidex.MultiDexApplication

import com.galtarex.video.clarooh.utilities.Shared
import com.galtarex.video.clarooh.utilities.Utilities

class App : MultiDexApplication() {

    companion object {
        lateinit var context: App
    }

    override fun onCreate() {
        super.onCreate()

        // Set before Utilities runs; reading it earlier throws
        // UninitializedPropertyAccessException.
        context = this
        // No receiver is registered when the process starts (LockReceiver keeps its flag in Shared).
        Shared.setRegistered(this, false)

        Utilities(context).addSentryIdStore()
    }
}
