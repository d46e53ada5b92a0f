/*
 * Feeds messaging intents to MyFirebaseMessagingService and checks the settings, services,
 * activities and notification they produce, then covers the boot broadcast and LockReceiver. push
 * wraps a command in a MESSAGING_EVENT intent under the given key, runs the service's create and
 * startCommand, and idles the main looper so posted work finishes before the assertions.
 */
package com.galtarex.video.clarooh

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.galtarex.video.clarooh.activity.CloseAtivity
import com.galtarex.video.clarooh.activity.MainActivity
import com.galtarex.video.clarooh.activity.VideoActivity
import com.galtarex.video.clarooh.notificationpush.MyFirebaseMessagingService
import com.galtarex.video.clarooh.services.BenchmarkService
import com.galtarex.video.clarooh.services.LockReceiver
import com.galtarex.video.clarooh.utilities.Shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushAndReceiversTest {

    private fun push(command: String, key: String = "command") {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").putExtra(key, command)
        Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Class of the next started service, or null when none is queued.
     */
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun pushCommandsChangeTheirSettingsAndEachPostsTheNotification() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        push("brightness")
        assertTrue(Shared.getBrightness(app))
        // The count is 1 after the first push and still 1 after the last, with the notification
        // under id 1221.
        assertEquals(1, notifications.size())
        push("lock")
        assertTrue(Shared.getLock(app))
        // defaultbl clears both brightness and lock.
        push("defaultbl")
        assertFalse(Shared.getBrightness(app) || Shared.getLock(app))
        // A command that is a URL is stored as the server URL.
        push("http://127.0.0.1:8000/")
        assertEquals("http://127.0.0.1:8000/", Shared.getUrl(app))
        push("unactivatesend")
        assertFalse(Shared.getActivateDataServer(app))
        push("activatesend")
        assertTrue(Shared.getActivateDataServer(app))
        // Sent under another key instead of command.
        push("x", key = "other")
        assertEquals(1, notifications.size())
        assertEquals(app.getString(R.string.app_name), shadowOf(notifications.getNotification(1221)).contentTitle)
    }

    @Test
    fun restartScreenshotAndCloseCommands() {
        val before = System.currentTimeMillis()
        push("restart")
        // restart sets the last date to two minutes before the current time, within the span the
        // call took.
        assertTrue(Shared.getLastDate(app) in before - 120000..System.currentTimeMillis() - 120000)
        assertTrue(Shared.getDownloadComplete(app))
        assertEquals(BenchmarkService::class.java.name, startedService())

        var screenshots = 0
        // Listens on MyData, the action VideoActivity takes screenshots on; one push gives one
        // broadcast.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { screenshots++ }
        }, IntentFilter("MyData"))
        push("screenshot")
        assertEquals(1, screenshots)

        push("close")
        assertFalse(Shared.getDownloadComplete(app))
        // close clears the download flag and starts MainActivity with an intent that routes to
        // CloseAtivity, as EXIT true does in LaunchTest.
        val exit = nextActivity()
        assertEquals(MainActivity::class.java.name, exit.component!!.className)
        Robolectric.buildActivity(MainActivity::class.java, exit).create()
        assertEquals(CloseAtivity::class.java.name, nextActivity().component!!.className)
    }

    @Test
    fun newTokenIsSentForTheTerminal() {
        val server = localServer()
        server.enqueue(json("{}"))
        Shared.setTerminalId(app, 5)
        // A new token leads to a PATCH of that token for the stored terminal id.
        val intent = Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t0k")
        Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
        val request = server.take()
        assertEquals("PATCH /terminals/5/ HTTP/1.1", request.requestLine)
        assertEquals("""{"token":"t0k"}""", request.body.readUtf8())
    }

    @Test
    fun bootRestoresDownloadDateAndService() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Shared.getDownloadComplete(app))
        // Unlike restart, boot sets the last date to about now, within five seconds.
        assertTrue(System.currentTimeMillis() - Shared.getLastDate(app) < 5000)
        assertEquals(BenchmarkService::class.java.name, startedService())
    }

    @Test
    fun screenEventsBringTheVideoBackAndOtherActionsDoNothing() {
        val receiver = LockReceiver()
        val filter = IntentFilter()
        listOf(Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT, "other").forEach { filter.addAction(it) }
        for (action in listOf(Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT)) {
            // Registered anew before each action; each of the three screen actions starts
            // VideoActivity.
            receiver.register(app, filter)
            app.sendBroadcast(Intent(action))
            assertEquals(VideoActivity::class.java.name, nextActivity().component!!.className)
        }
        val keyguard = app.getSystemService(android.app.KeyguardManager::class.java)
        // After the screen events the keyguard lock reports disabled.
        assertFalse(shadowOf(keyguard.newKeyguardLock("test")).isEnabled)
        receiver.register(app, filter)
        // other passes the filter but starts no activity.
        app.sendBroadcast(Intent("other"))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
