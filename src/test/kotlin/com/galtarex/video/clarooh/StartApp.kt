/*
 * Runs the app for a set number of real seconds under Robolectric, acting as the device's host.
 * Every 100 ms it advances the main looper by 100 ms, starts whatever services and activities the
 * app has queued, and prints new toasts. It prints the current screen only when that screen's text
 * changes. start(Intent) routes each intent, keeping one instance per service class and one live
 * activity controller; intents aimed at other packages are only printed.
 */
package com.galtarex.video.clarooh

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView

import com.galtarex.video.clarooh.utilities.Shared

import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/**
 * The README's start command (not part of the test run): starts the app from its manifest's
 * launcher against the server in -Dserver, and plays the host's part for -Dseconds: the main
 * looper and its clock, each activity and service the app asks to start, the battery broadcast,
 * and the end of each video after 5 s. Prints each screen reached with its visible text, and toasts.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    /**
     * Replaced on each activity start; the old controller is paused and stopped first, and
     * destroyed only if its activity was finishing.
     */
    private var current: ActivityController<Activity>? = null
    /**
     * Keyed by class name, so later starts of the same service reuse the instance created first.
     */
    private val services = HashMap<String, Service>()

    /**
     * Walks depth-first in child order. A hidden view adds nothing for its whole subtree, and a
     * text view with empty text falls back to its hint, or adds nothing if the hint is null.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOfNotNull((if (view.text.isNotEmpty()) view.text else view.hint)?.toString())
        view is VideoView -> listOf("[video " + shadowOf(view).videoPath?.substringAfterLast('/') + "]")
        view is ImageView -> listOf("[image]")
        else -> emptyList()
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent) {
        val component = intent.component
        if (component == null || component.packageName != app.packageName) {
            println("-- system screen: ${intent.action}")
            return
        }
        val type = app.classLoader.loadClass(component.className)
        if (Service::class.java.isAssignableFrom(type)) {
            val service = services.getOrPut(component.className) {
                Robolectric.buildService(type as Class<Service>, intent).create().get()
            }
            // The start id passed is the number of services created so far, not a count of calls.
            service.onStartCommand(intent, 0, services.size)
            return
        }
        current?.let { if (it.get().isFinishing) it.pause().stop().destroy() else it.pause().stop() }
        current = Robolectric.buildActivity(type as Class<Activity>, intent).setup()
    }

    @Test
    fun start() {
        // Defaults to port 8000 on localhost when -Dserver is not given.
        Shared.setUrl(app, System.getProperty("server", "http://127.0.0.1:8000/"))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "demo")
        // Sent before launch, so the sticky broadcast is already there when the app reads it.
        sendBattery(80, 300, BatteryManager.BATTERY_STATUS_CHARGING)
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

        // A real-time deadline, 90 s unless -Dseconds sets another value.
        val deadline = System.currentTimeMillis() + 1000 * System.getProperty("seconds", "90").toLong()
        var shown = ""
        var shownSince = System.currentTimeMillis()
        var toasts = 0
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Each pull tries services before activities, and the loop stops once both queues are
            // empty.
            generateSequence { shadowOf(app).nextStartedService ?: shadowOf(app).nextStartedActivity }.forEach { start(it) }
            // One line per new toast, but only the latest text is read, so several toasts within
            // one tick all print that same text.
            while (ShadowToast.shownToastCount() > toasts) println("-- toast: " + ShadowToast.getTextOfLatestToast().also { toasts++ })
            // Before the first activity exists, each tick ends here.
            val activity = current?.get() ?: continue
            val screen = "== ${activity.javaClass.simpleName}: " + texts(activity.window.decorView).joinToString(" | ").replace("\n", " ")
            if (screen != shown) {
                println(screen)
                shown = screen
                shownSince = System.currentTimeMillis()
            } else if (screen.contains("[video") && System.currentTimeMillis() - shownSince > 5000) {
                // The same video screen has stayed unchanged for over 5 s, so its completion
                // listener is called as if playback ended, and the timer restarts.
                shadowOf(activity.findViewById<VideoView>(R.id.videoView)).onCompletionListener?.onCompletion(null)
                shownSince = System.currentTimeMillis()
            }
        }
    }
}
