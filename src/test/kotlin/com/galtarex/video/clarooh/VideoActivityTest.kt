/*
 * Checks VideoActivity under Robolectric. It covers the playback order built from the content list
 * in Shared, the screenshot upload on a local broadcast, brightness and screen-lock handling, the
 * APK download leading to the installer, and the session log sent with a monitoring report. Files
 * the activity reads are written into filesDir under the names it opens. Looper time is advanced
 * to get past image display, and the end of a video is played through the shadow's completion
 * listener.
 */
package com.galtarex.video.clarooh

import android.app.DownloadManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.VideoView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.galtarex.video.clarooh.activity.VideoActivity
import com.galtarex.video.clarooh.utilities.Shared

import java.io.File
import java.io.FileOutputStream
import java.time.Duration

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
class VideoActivityTest {

    /**
     * A PNG of the given width and one pixel high, so each shown image can be told apart by its
     * bitmap width.
     */
    private fun image(name: String, width: Int) {
        val bitmap = Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888)
        FileOutputStream(File(app.filesDir, name)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun playsTheDownloadedFilesInListOrderAndLoops() {
        // As DownloadActivity stores them: the ordered list, the run's suffix, one file per entry.
        Shared.setContentJson(app, """{"contents":[
            {"id":1,"file":"http://h/p.png","content_type":"IP"},
            {"id":2,"file":"http://h/a.mp4","content_type":"V"},
            {"id":3,"file":"http://h/c.png","content_type":"I"},
            {"id":4,"file":"http://h/b.mp4","content_type":"V"}]}""")
        // Every file name the activity opens in this test ends with this suffix.
        Shared.setRandomId(app, "_ABC1234567")
        image("price_ABC1234567.png", 2)
        image("content_ABC1234567.png", 3)
        val activity = Robolectric.buildActivity(VideoActivity::class.java).setup().get()
        val video = activity.findViewById<VideoView>(R.id.videoView)
        val picture = activity.findViewById<ImageView>(R.id.imageView)
        // Gives the image's width while the image view is visible, otherwise the video's file
        // name.
        val shown = { if (picture.visibility == View.VISIBLE) "image " + (picture.drawable as BitmapDrawable).bitmap.width
                       else File(shadowOf(video).videoPath).name }

        assertEquals("image 2", shown())
        // After ten seconds of looper time, the entry after the image is showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Video files are named mediacontent plus the entry's zero-based index plus the suffix:
        // a.mp4 is at index 1 here, and b.mp4 at index 3.
        assertEquals("mediacontent1_ABC1234567.mp4", shown())
        shadowOf(video).onCompletionListener.onCompletion(null)
        assertEquals("image 3", shown())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals("mediacontent3_ABC1234567.mp4", shown())
        shadowOf(video).onCompletionListener.onCompletion(null)
        // After the last entry the list starts over with the price image.
        assertEquals("image 2", shown())
    }

    @Test
    fun myDataBroadcastUploadsAScreenshotForTheStoredTerminal() {
        val server = localServer()
        // One queued reply serves the upload.
        server.enqueue(json("{}"))
        Shared.setTerminalId(app, 7)
        Robolectric.buildActivity(VideoActivity::class.java).setup()

        // A MyData local broadcast must upload a screenshot for the terminal id stored above, 7.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("MyData"))
        shadowOf(Looper.getMainLooper()).idle()

        val request = server.take()
        assertEquals("POST /terminals/7/screenshot/ HTTP/1.1", request.requestLine)
        assertTrue(request.getHeader("Content-Type")!!.startsWith("multipart/form-data"))
        assertTrue(request.body.readUtf8().contains("name=\"file\"; filename=\"screenshot.jpg\""))
    }

    @Test
    fun brightnessAndLockSettingsApplyWhenShown() {
        Shared.setBrightness(app, true)
        Shared.setLock(app, true)
        val controller = Robolectric.buildActivity(VideoActivity::class.java).setup()
        // Full brightness is forced when the setting is on at setup.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, controller.get().window.attributes.screenBrightness)

        // Each screen event brings the video back, and showing it again re-arms the lock.
        repeat(2) {
            // Each screen-on broadcast makes the activity start itself again, and pause then
            // resume plays its return to the front.
            app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
            assertEquals(VideoActivity::class.java.name, nextActivity().component!!.className)
            controller.pause().resume()
        }

        Shared.setBrightness(app, false)
        Shared.setLock(app, false)
        // Resuming with both settings off must remove the brightness override.
        controller.pause().resume()
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, controller.get().window.attributes.screenBrightness)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        // With the lock off, a screen-off broadcast starts nothing.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun flaggedNewVersionDownloadsTheApkAndOpensTheInstaller() {
        Shared.setLinkApk(app, "http://127.0.0.1:1/media/apks/app.apk")
        Shared.setIsNewVersion(app, true)
        Robolectric.buildActivity(VideoActivity::class.java).setup()
        // The flag is already cleared once setup returns.
        assertFalse(Shared.isNewVersion(app))

        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = downloads.getRequest(0)
        assertEquals("http://127.0.0.1:1/media/apks/app.apk", shadowOf(request).uri.toString())
        // Marks download 0 as successful; the completion broadcast for id 0 must then lead to the
        // installer intent.
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))

        val install = nextActivity()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer is granted read access to the downloaded file's URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun shownSessionGoesOutWithTheNextMonitoringReport() {
        // Stopping after setup ends the shown session, which is logged as JSON in Shared.
        Robolectric.buildActivity(VideoActivity::class.java).setup().stop()
        val session = Shared.getJsonLog(app)!!
        // Both times carry a -05:00 offset.
        assertTrue(session, session.matches(Regex(""".*"start_time":"[-0-9T:]+-05:00","end_time":"[-0-9T:]+-05:00".*""")))

        val server = localServer()
        server.answer("/monitoring/" to """[{"id":-1,"apk_url":"x","apk_version":"version 2.4.6"}]""")
        Shared.setContentJson(app, """{"contents":[]}""")
        Shared.setDownloadComplete(app, true)
        // The last report is placed 16 minutes back, and the tick must then send a report.
        Shared.setLastDateMonitor(app, System.currentTimeMillis() - 16 * 60000)
        sendBattery(50, 300, 0)
        // tick() runs the service's next scheduled monitoring task at once instead of after its
        // delay.
        Robolectric.buildService(com.galtarex.video.clarooh.services.BenchmarkService::class.java).create().get().tick()

        // getLogs closes a lone session with the time of the report.
        val report = server.request("POST /monitoring/").body.readUtf8()
        // Only the part before end_time is compared, because the end time in the report differs
        // from the stored one.
        assertTrue(report, report.contains(""""logs":[""" + session.substringAfter("[").substringBefore(""","end_time""")))
    }
}
