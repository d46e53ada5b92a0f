/*
 * Drives a looping slideshow from the stored content list across the activity lifecycle. onCreate
 * parses the list once and hooks video completion to playNext. onStart opens a log session and
 * shows the entry at index, which then advances through the completion listener for videos or the
 * posted showNext runnable for images. onStop cancels that runnable, stops the video and closes
 * the session, so start and stop stay paired. onResume reapplies brightness, the lock receiver and
 * a pending APK download each time, and a MyData local broadcast uploads a screenshot at any point
 * between onCreate and onDestroy.
 */
package com.galtarex.video.clarooh.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson
import com.galtarex.video.clarooh.R
import com.galtarex.video.clarooh.models.Content
import com.galtarex.video.clarooh.models.ContentList
import com.galtarex.video.clarooh.models.LogSession
import com.galtarex.video.clarooh.models.LogSessionList
import com.galtarex.video.clarooh.services.LockReceiver
import com.galtarex.video.clarooh.utilities.DownloadController
import com.galtarex.video.clarooh.utilities.Shared
import com.galtarex.video.clarooh.utilities.Utilities

import io.sentry.Sentry

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Plays the content that DownloadActivity stored, in list order and in a loop, and applies the
 * push commands' settings (brightness, lock, screenshot, APK update) while it is shown.
 */
class VideoActivity : AppCompatActivity() {

    companion object {
        /**
         * Ten seconds per image; videos ignore this and advance when they end.
         */
        private const val IMAGE_MS = 10000L
        // One receiver for the process, so each register() and unregister() act on the same one.
        private val lockReceiver = LockReceiver()
    }

    private lateinit var videoView: VideoView
    private lateinit var imageView: ImageView
    private var contents: List<Content> = ArrayList()
    /**
     * Position of the next entry to show, not the one on screen: playNext reads and advances it
     * before displaying, and it survives onStop and onStart in the same instance, so a restart
     * continues with the entry after the interrupted one.
     */
    private var index = 0
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single runnable instance, so removeCallbacks in onStop cancels exactly the image timer
     * that playNext posted.
     */
    private val showNext = Runnable { playNext() }

    private val screenshotReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            sendScreenShot()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        videoView = findViewById(R.id.videoView)
        imageView = findViewById(R.id.imageView)
        videoView.setOnCompletionListener { playNext() }
        // Gson gives null for a null or empty stored string; that result and a null list both
        // leave contents empty.
        contents = Gson().fromJson(Shared.getContentJson(this), ContentList::class.java)?.getContents() ?: ArrayList()
        // Registered here and unregistered in onDestroy, so screenshot requests are handled even
        // while the activity is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(screenshotReceiver, IntentFilter("MyData"))
    }

    override fun onStart() {
        super.onStart()
        startSession()
        playNext()
    }

    override fun onResume() {
        super.onResume()
        val params = window.attributes
        // true forces full brightness and false hands brightness back to the system; the change
        // has no effect until the params are assigned back to the window.
        params.screenBrightness = if (Shared.getBrightness(this)) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
            else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.attributes = params

        if (Shared.getLock(this)) {
            val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
            filter.addAction(Intent.ACTION_SCREEN_ON)
            filter.addAction(Intent.ACTION_USER_PRESENT)
            lockReceiver.register(applicationContext, filter)
        } else {
            lockReceiver.unregister(applicationContext)
        }

        // The flag is cleared before the download starts, so a later onResume does not enqueue the
        // same APK again.
        if (Shared.isNewVersion(this)) {
            Shared.setIsNewVersion(this, false)
            DownloadController(this, Shared.getLinkApk(this)).enqueueDownload()
        }
    }

    override fun onStop() {
        // Without this, a posted image timer could call playNext after the activity stopped.
        handler.removeCallbacks(showNext)
        videoView.stopPlayback()
        endSession()
        super.onStop()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(screenshotReceiver)
        super.onDestroy()
    }

    /** Shows the next entry, back to the first after the last: images for IMAGE_MS, videos to their end. */
    private fun playNext() {
        if (contents.isEmpty()) return
        // Wraps after the last entry: with three entries, index is 3 after the third is shown and
        // is reset to 0 here.
        if (index >= contents.size) index = 0
        val content = contents[index]
        val file = mediaFile(content, index)
        // Advanced before display, so the next playNext, from the completion listener or the
        // timer, takes the following entry.
        index++
        if (content.content_type == "IP" || content.content_type == "I") {
            videoView.visibility = View.GONE
            imageView.visibility = View.VISIBLE
            // decodeFile returns null for a missing or undecodable file, leaving the image view
            // blank for the interval.
            imageView.setImageBitmap(BitmapFactory.decodeFile(file.path))
            handler.postDelayed(showNext, IMAGE_MS)
        } else {
            imageView.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            videoView.setVideoPath(file.path)
            videoView.start()
        }
    }

    /** The file DownloadActivity wrote for the entry at this index of the stored list. */
    private fun mediaFile(content: Content, position: Int): File {
        val extension = content.file.substring(content.file.lastIndexOf("."))
        // The name joins DownloadActivity.fileName for this entry and position with the run suffix
        // from Shared.getRandomId, so the list order here must match the order the files were
        // written in.
        return File(filesDir.toString() + DownloadActivity.fileName(content, position) + Shared.getRandomId(this) + extension)
    }

    private fun sendScreenShot() {
        val root = window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(cacheDir, "screenshot.jpg")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }

        val part = MultipartBody.Part.createFormData(
            "file", file.name, RequestBody.create(MediaType.parse("image/jpeg"), file)
        )
        Utilities(this).apiInstance().uploadScreenShot(part, Shared.getTerminalId(this))
            .enqueue(object : Callback<ResponseBody> {
                // Retrofit calls this for any HTTP reply, error statuses included, and nothing is
                // done with it.
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Sentry.captureMessage("uploadScreenShot $t")
                }
            })
    }

    /**
     * Device local time; the -05:00 part is literal text in the pattern, not the device's offset.
     */
    private fun now(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss-05:00").format(Calendar.getInstance().time)

    private fun logSessions(): LogSessionList =
        Gson().fromJson(Shared.getJsonLog(this), LogSessionList::class.java) ?: LogSessionList()

    private fun startSession() {
        val logList = logSessions()
        val session = LogSession()
        session.start_time = now()
        logList.logSessions.add(session)
        Shared.setJsonLog(this, Gson().toJson(logList))
    }

    private fun endSession() {
        val logList = logSessions()
        // Stamps the last session in the list; with an empty list nothing is stamped but the list
        // is still written back.
        logList.logSessions.lastOrNull()?.end_time = now()
        Shared.setJsonLog(this, Gson().toJson(logList))
    }
}
