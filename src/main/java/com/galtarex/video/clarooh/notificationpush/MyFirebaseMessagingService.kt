/*
 * Handles Firebase Cloud Messaging pushes by reading the "command" entry of the data payload and
 * turning each recognized value into a stored setting through Shared, an activity launch, a local
 * broadcast or a BenchmarkService start. Commands are matched in a fixed chain where the first
 * match wins, and every message then posts the same notification. onNewToken sends each refreshed
 * token to the server through Utilities, together with the terminal id.
 */
package com.galtarex.video.clarooh.notificationpush

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.galtarex.video.clarooh.R
import com.galtarex.video.clarooh.activity.MainActivity
import com.galtarex.video.clarooh.services.BenchmarkService
import com.galtarex.video.clarooh.utilities.MAIN_REPEAT_MS
import com.galtarex.video.clarooh.utilities.Shared
import com.galtarex.video.clarooh.utilities.Utilities
import java.util.Date

/**
 * Handles remote commands sent in the "command" field of the data payload.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {



    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }
    val CALLBACK_REQUEST = 601

    /**
     * Stays null until the first "screenshot" command fetches the LocalBroadcastManager instance.
     */
    private var broadcaster: LocalBroadcastManager? = null

    @SuppressLint("LongLogTag")
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val notification = remoteMessage.notification
        val payload = remoteMessage.data

        // An empty data map skips every command, but the message still reaches sendNotification
        // below.
        if (remoteMessage.data.isNotEmpty()) {
            // A missing "command" key gives null, and the null-safe String?.equals returns false
            // for it, so no branch matches.
            if (payload["command"].equals("restart")) {
                // The back-dated last date and the download flag are both written before
                // BenchmarkService starts.
                startDateCloseActivity()
                Shared.setDownloadComplete(this, true)
                BenchmarkService.start(this)
            } else if (payload["command"].equals("close")) {
                Shared.setDownloadComplete(this, false)
                val i = Intent(this, MainActivity::class.java)
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Only the EXIT extra set to true tells this launch apart from a plain start of
                // MainActivity.
                i.putExtra("EXIT", true)
                startActivity(i)
            } else
                if (payload["command"].equals("screenshot")) {
                    try {
                        broadcaster = LocalBroadcastManager.getInstance(this)

                        // The broadcast has action "MyData" and no extras, and any exception here
                        // is swallowed.
                        val intent = Intent("MyData")
                        broadcaster?.sendBroadcast(intent)

                    } catch (e: Exception) {
                    }
                } else if (payload["command"].equals("brightness")) {
                    Shared.setBrightness(this, true)
                } else
                    if (payload["command"].equals("lock")) {
                        Shared.setLock(this, true)
                    } else if (payload["command"].equals("defaultbl")) {
                        // "defaultbl" clears both flags that "brightness" and "lock" set.
                        Shared.setBrightness(this, false)
                        Shared.setLock(this, false)
                    } else if(payload["command"]?.contains("http") == true)
                    {
                        // Any command containing "http", such as a full https address, is stored
                        // whole as the URL.
                        Shared.setUrl(this, payload["command"])

                    }
                    else if(payload["command"].equals("activatesend"))
                    {
                        Shared.setActivateDataServer(this, true)

                    }
                    else if(payload["command"].equals("unactivatesend"))
                    {
                        Shared.setActivateDataServer(this, false)
                    }
        }

        // This runs for every message, including those with unknown or missing commands.
        sendNotification(notification, payload)
    }
    fun startDateCloseActivity()
    {

        val date = Date(System.currentTimeMillis())
        // Stores a time MAIN_REPEAT_MS (two minutes) before now, e.g. now 1,000,000 gives 880,000.
        // RestartReceiver stores the current time instead.
        Shared.setLastDate(this, date.time-MAIN_REPEAT_MS)
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")

        sendRegistrationToServer(token)
    }

    /**
     * Sends the new FCM token for this terminal to the server.
     *
     * @param token The new token.
     *
     */
    @SuppressLint("HardwareIds")
    private fun sendRegistrationToServer(token: String?) {
        Utilities(this).updateToken(Shared.getTerminalId(this).toString(),token)
    }

    private fun sendNotification(notification: RemoteMessage.Notification?, data: Map<String, String>) {

        val intent = Intent(this, MainActivity::class.java)

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Tapping the notification opens MainActivity with CLEAR_TOP, and FLAG_ONE_SHOT lets the
        // PendingIntent fire only once.
        val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT)



        // The app name string serves as both the channel id and the notification title.
        val channelId = getString(R.string.app_name)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_baseline_group_work_24)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("")
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT)
            // Creating a channel whose id already exists does not add a second channel, so
            // repeating this on each message is harmless.
            notificationManager.createNotificationChannel(channel)
        }

        // The fixed id makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(1221 /* ID of notification */, notificationBuilder.build())
    }
}
