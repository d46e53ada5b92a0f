/*
 * On any broadcast it receives, marks the download complete and stores the current time as the
 * last date, then starts BenchmarkService. A failure while storing is reported to Sentry as a
 * message and an exception.
 */
package com.galtarex.video.clarooh.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.galtarex.video.clarooh.utilities.Shared
import io.sentry.Sentry
import java.util.Date

class RestartReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {

        Log.i("DKMA","Receiver ${intent?.action}")
        try {
            Shared.setDownloadComplete(context!!,true)
            val date =  Date(System.currentTimeMillis())
            Shared.setLastDate(context,date.time)
        }catch (e : Exception)
        {
            val message = "RestartReceiver"+"$e"
            Sentry.captureMessage(message)
            Sentry.captureException(e)
        }

        // This runs even after a storing failure, but a null context makes this !! throw outside
        // the try.
        BenchmarkService.start(context!!)

    }
}
