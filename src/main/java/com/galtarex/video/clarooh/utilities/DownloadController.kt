/*
 * Calling enqueueDownload hands the URL to DownloadManager and registers a receiver on the
 * application context for the completion broadcast. The receiver keys on the download id it
 * captured, unregisters itself on that download's completion and, only when a downloaded file URI
 * exists, starts the installer on it.
 */
package com.galtarex.video.clarooh.utilities

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri

import com.galtarex.video.clarooh.R

/**
 * Downloads the APK at url with the system DownloadManager and, once that download completes,
 * opens the package installer on the downloaded file.
 */
class DownloadController(private val context: Context, private val url: String) {

    companion object {
        private const val MIME_TYPE = "application/vnd.android.package-archive"
    }

    fun enqueueDownload() {
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = DownloadManager.Request(Uri.parse(url))
        request.setMimeType(MIME_TYPE)
        request.setTitle(context.getString(R.string.app_name))
        val downloadId = downloadManager.enqueue(request)

        // Registered on the application context so it outlives the activity that started the
        // download, such as a stopped VideoActivity.
        context.applicationContext.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                // Completions of other downloads are ignored.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return
                receiverContext.unregisterReceiver(this)
                // Null unless the download ended successfully.
                val apkUri = downloadManager.getUriForDownloadedFile(downloadId) ?: return
                val install = Intent(Intent.ACTION_VIEW)
                install.setDataAndType(apkUri, MIME_TYPE)
                // NEW_TASK because the receiver context is not an activity; the read grant lets
                // the installer open the content URI.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                receiverContext.startActivity(install)
            }
        }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }
}
