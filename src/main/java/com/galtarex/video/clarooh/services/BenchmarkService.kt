/*
 * Keeps a foreground service running with a partial wake lock and a high-importance notification,
 * and uses a timer to decide what the device should do next based on stored preference flags. A
 * single-thread scheduled executor ticks every WORK_REPEAT_MONITOR ms but only posts its work to
 * hMonitor, so every check runs on the main looper. When the terminal is waiting, downloads are
 * complete and the data server switch is on, a tick can send battery, version and log data, reopen
 * VideoActivity and sync the FCM token. When it is not waiting, the tick asks the server whether
 * the terminal is active. Server replies that show changed content store the new list and open
 * DownloadActivity, which also clears the download-complete flag; onDestroy tears down what
 * onCreate set up.
 */
package com.galtarex.video.clarooh.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.galtarex.video.clarooh.BuildConfig
import com.galtarex.video.clarooh.R
import com.galtarex.video.clarooh.activity.DownloadActivity
import com.galtarex.video.clarooh.activity.VideoActivity
import com.galtarex.video.clarooh.models.Content
import com.galtarex.video.clarooh.models.ContentList
import com.galtarex.video.clarooh.models.LogSession
import com.galtarex.video.clarooh.models.LogSessionList
import com.galtarex.video.clarooh.models.Monitoring
import com.galtarex.video.clarooh.models.Terminal
import com.galtarex.video.clarooh.utilities.MAIN_REPEAT_MONITOR
import com.galtarex.video.clarooh.utilities.MAIN_REPEAT_MS
import com.galtarex.video.clarooh.utilities.Shared
import com.galtarex.video.clarooh.utilities.TIME_REFRESH
import com.galtarex.video.clarooh.utilities.Utilities
import com.galtarex.video.clarooh.utilities.WORK_REPEAT_MONITOR

import io.sentry.Sentry

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BenchmarkService : Service() {

    /**
     * Acquired in onCreate with no timeout and released in onDestroy, so the CPU stays awake for
     * the whole life of the service.
     */
    var wakeLock: PowerManager.WakeLock? = null
    /**
     * Parent of every coroutine sendDataMonitor launches; cancelling it in onDestroy cancels any
     * send still running.
     */
    private val serviceJob: CompletableJob = Job()
    /**
     * Main is only the default; sendDataMonitor switches its work to Dispatchers.IO.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)
    /**
     * Holds only the timer thread; the work it triggers is posted to hMonitor and runs on the main
     * thread.
     */
    var executorMonitor: ScheduledExecutorService? = null
    /**
     * Assigned in onCreate before anything is posted to it; bound to the main looper.
     */
    lateinit var hMonitor: Handler

    companion object {
        /**
         * Set true in onCreate and false in onDestroy, so within this process it shows whether an
         * instance is between those two calls.
         */
        var RUNNING = false

        fun start(context: Context) {
            Log.e("DKMA", "Starting service")
            // From O on, a service started this way must call startForeground soon after starting,
            // which onCreate does with id 2340.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(Intent(context, BenchmarkService::class.java));
            } else {
                context.startService(Intent(context, BenchmarkService::class.java));
            }
        }

        /**
         * Leads to onDestroy, which releases the wake lock and stops the timers.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, BenchmarkService::class.java));
        }
    }

    /**
     * Registered in onCreate for a single action and unregistered in onDestroy; it only logs what
     * it receives.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.e("DKMA", "Broadcast " + intent?.action);

            if (context != null) {
                when (intent?.action) {
                    "com.urbandroid.dontkillmyapp.ACTION_ALARM" -> Log.e("DKMA", "Alarm")
                }
            }
        }
    }

    /**
     * Reposts itself every MAIN_REPEAT_MONITOR ms and only logs; the loop ends when onDestroy
     * removes it from hMonitor.
     */
    private val mainRunnable: Runnable = object : Runnable {
        override fun run() {
            Log.e("DKMA", "Main");

            this@BenchmarkService.hMonitor.postDelayed(this, MAIN_REPEAT_MONITOR);
        }
    }

    /**
     * Returning null means the service can be started but not bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Log.e("DKMA", "onCreate");
        RUNNING = true;
        hMonitor = Handler(Looper.getMainLooper())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val name: CharSequence = getString(R.string.benchmark)
            // The channel has to exist before the notification below is shown on O and later; the
            // builder uses the same "foreground" id.
            var mChannel = NotificationChannel("foreground", name, NotificationManager.IMPORTANCE_HIGH)
            mChannel.setShowBadge(false)
            mNotificationManager.createNotificationChannel(mChannel)

            //Report channel
            val nameReport: CharSequence = getString(R.string.report)
            // A second channel with a badge, created here so notifications posted under the
            // "report" id have a channel to use.
            val mChannelReport = NotificationChannel("report", nameReport, NotificationManager.IMPORTANCE_HIGH)
            mChannelReport.setShowBadge(true)
            mNotificationManager.createNotificationChannel(mChannelReport)
        }
        val builder: NotificationCompat.Builder =
                NotificationCompat.Builder(this, "foreground")
                        .setSmallIcon(R.drawable.ic_baseline_group_work_24)
                        .setChannelId("foreground")
                        .setColor(resources.getColor(R.color.colorAccent))
                        .setShowWhen(false)
                        .setContentText("Claro")
        // The title is only set up to M; newer versions already show the app name in the
        // notification header.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            builder.setContentTitle(getString(R.string.app_name))
        }
        val notification = builder.build()
        // Meets the startForegroundService requirement; the notification stays until the service
        // stops.
        startForeground(2340, notification)
        executorMonitor = Executors.newScheduledThreadPool(1)
        // The first tick comes one full WORK_REPEAT_MONITOR after onCreate. Because the runnable
        // only posts, slow main-thread work delays the checks, not the timer, so posted checks can
        // queue up.
        executorMonitor?.scheduleAtFixedRate(Runnable {
            hMonitor.post({
                Log.e("DKMA", "WorkMOnitor")
                // Decision order per tick: not waiting leads to the server activity check; waiting
                // with downloads incomplete only reports to Sentry; waiting and complete does the
                // monitoring work, but only if the data server switch is on.
                if (Shared.isWaiting(this)) {
                    if (Shared.getDownloadComplete(this)) {
                        if (Shared.getActivateDataServer(this)) {
                            //Check data each TIME_REFRESH
                            val c = Date(System.currentTimeMillis())
                            // With no stored time, seeding it with now makes the first difference
                            // zero, so the first send waits a full TIME_REFRESH.
                            if (Shared.getLastDateMonitor(this) == 0L) {
                                Shared.setLastDateMonitor(this, c.time)
                            }
                            val diff =
                                    Utilities(this).printDifference(Date(Shared.getLastDateMonitor(this)), c)
                            // toMinutes truncates; if TIME_REFRESH were 90000 ms the limit would
                            // be 1 minute, not 1.5.
                            if (diff >= TimeUnit.MILLISECONDS.toMinutes(TIME_REFRESH)) {
                                // The time is stored before the request goes out, so a send that
                                // fails is not retried until the next window.
                                Shared.setLastDateMonitor(this, c.time)
                                sendDataMonitor()
                            }
                            validateIsOpenApp() //Reopen VideoActivity once MAIN_REPEAT_MS has passed

                            checkFirebase()
                        }

                    } else {
                        // This report repeats on every tick while the terminal waits with
                        // downloads incomplete.
                        Sentry.captureMessage("terminal =" + Shared.getTerminalId(this) + " BenchmarkService = " + Shared.getDownloadComplete(this))
                    }
                } else {
                    // Runs on every tick while not waiting, so an active terminal gets
                    // DownloadActivity opened on each tick.
                    validateIdIsActive()
                }
            })
        }, WORK_REPEAT_MONITOR, WORK_REPEAT_MONITOR, TimeUnit.MILLISECONDS)

        hMonitor.post(mainRunnable);

        registerReceiver(receiver, IntentFilter("com.urbandroid.dontkillmyapp.ACTION_ALARM"));

        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running with the screen off; the tag only labels the
        // lock.
        val instance = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DKMA::BenchmarkWakeLock");
        instance.acquire();
        wakeLock = instance
    }

    /**
     * Fetches the FCM token asynchronously. The listener stores the token and calls updateToken
     * with the terminal id only when nothing is stored or the stored value differs.
     */
    private fun checkFirebase() {
        try {
            FirebaseMessaging.getInstance()
                .token.addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Log.e(
                            "TAG",
                            "Fetching FCM registration token failed",
                            task.exception
                        )
                        return@addOnCompleteListener
                    }

                    // Get new FCM registration token
                    val token = task.result

                    // Both branches do the same work; together they cover the first token and a
                    // changed token.
                    if (Shared.getTokenFcm(this).equals("")) {
                        Shared.setTokenFcm(this, token.toString())
                        Utilities(this).updateToken(
                            Shared.getTerminalId(this).toString(),
                            token.toString()
                        )
                    } else {
                        // Because the token was stored before updateToken ran, a later tick with
                        // the same token skips the update.
                        if (!Shared.getTokenFcm(this).equals(token.toString())) {
                            Shared.setTokenFcm(this, token.toString())
                            Utilities(this).updateToken(
                                Shared.getTerminalId(this).toString(),
                                token.toString()
                            )
                        }
                    }

                    Log.e("TAG", token.toString())
                }
        } catch (e: Exception) {
            // Only errors thrown while requesting the token land here; errors inside the listener
            // happen later, outside this try.
            Sentry.captureMessage("checkFirebase " + e)
            Sentry.captureException(e)
        }

    }

    /**
     * A stored date of 0 means no reference time; this method never seeds it, so in that case it
     * only logs.
     */
    private fun validateIsOpenApp() {
        if (Shared.getLastDate(this) == 0L) {
            Log.e("getLastDate", "is 0")
        } else {
            val currentD = Date(System.currentTimeMillis())
            val lastD = Date(Shared.getLastDate(this))
            val diff = Utilities(this).printDifference(lastD, currentD)
            // Same truncation as the data check: if MAIN_REPEAT_MS were 3600000, the activity
            // reopens once 60 or more minutes have passed, and the stored date moves to now.
            if (diff >= TimeUnit.MILLISECONDS.toMinutes(MAIN_REPEAT_MS)) {
                Shared.setLastDate(this, currentD.time)
                val intent = Intent(this, VideoActivity::class.java)
                // A service has no task of its own, so NEW_TASK is needed; CLEAR_TOP reuses an
                // existing VideoActivity and finishes activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
        }
    }

    /**
     * Opens VideoActivity like validateIsOpenApp, but with no time check and no stored date
     * update.
     */
    private fun closeBeforeMinute() {
        val intent = Intent(this, VideoActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    /**
     * Fetches the terminal's content list and compares it with the stored JSON. A different size
     * means store and download; the same size means items are compared by id. Ids found in only
     * one list are never compared, so old [1 v1, 2 v1] against new [1 v1, 3 v1] starts no
     * download.
     */
    fun contentCheck() {
        var isChanged = false
        Utilities(this).apiInstance().getContents(Shared.getTerminalId(this))
                .enqueue(
                        object : Callback<List<Content>> {
                            override fun onResponse(call: Call<List<Content>>, response: Response<List<Content>>) {
                                // Only an exact 200 counts; any other code, including other 2xx
                                // codes, is just reported.
                                if (response.code() == (200)) {
                                    var newContent = response.body()

                                    val oldContentList = Gson().fromJson(Shared.getContentJson(this@BenchmarkService), ContentList::class.java)
                                    val oldContent = oldContentList.getContents()
                                    // A null or empty body leaves the stored list and the download
                                    // flag untouched.
                                    if (newContent != null && newContent.size != 0) {
                                        if (oldContent!!.size != newContent.size) {
                                            val contentList: ContentList = ContentList(newContent)
                                            val contentJson = Gson().toJson(contentList)
                                            Shared.setContentJson(this@BenchmarkService, contentJson)
                                            val newContentSentry = newContent.toString()
                                            Sentry.captureMessage("Newcontent" + newContentSentry + " OldContent" + oldContent)
                                            getDownload()
                                        } else {
                                            // Each matching pair with a new version rewrites the
                                            // stored JSON. isChanged holds the result, so two
                                            // changed items cause two writes but only one
                                            // getDownload.
                                            for (oldItem in oldContent) {
                                                for (newItem in newContent) {
                                                    if (oldItem.id == newItem.id) {
                                                        if (oldItem.version != newItem.version) {
                                                            val contentList: ContentList = ContentList(newContent)
                                                            val contentJson = Gson().toJson(contentList)
                                                            Shared.setContentJson(this@BenchmarkService, contentJson)
                                                            val newContentSentry = newContent.toString()
                                                            Sentry.captureMessage("NewChanges Found content" + newContentSentry + " OldContent" + oldContent)
                                                            Sentry.captureMessage("NewChanges Found content comparation oldV " + oldItem.version + " - newV" + newItem.version)
                                                            isChanged = true
                                                        }
                                                    }
                                                }
                                            }
                                            if (isChanged) {
                                                Sentry.captureMessage("DebugcontentCheck()" + " getDownload")
                                                getDownload()
                                            }
                                        }
                                    }
                                } else {
                                    Sentry.captureMessage("Status: contentCheck() = " + response.code())
                                }
                            }

                            // Network failures here are ignored without any report.
                            override fun onFailure(call: Call<List<Content>>, t: Throwable) {
                            }
                        }
                )
    }

    /**
     * Clearing the flag after opening DownloadActivity sends waiting ticks into the incomplete
     * branch until the flag is set back to true.
     */
    fun getDownload() {
        val intent = Intent(this, DownloadActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        Shared.setDownloadComplete(this, false)
    }

    /**
     * Returns the launched Job. The battery read and the request run on IO; the callback then
     * compares the reply the same way contentCheck does.
     */
    private fun sendDataMonitor() = serviceScope.launch(Dispatchers.IO) {
        var isChanged = false
        Log.e("tag", "****Send Data-Monitoring Service ******")

        var batteryStatus: Intent?
        val isCharging: Boolean
        val batteryLevel: Int
        val temperature: Int
        val batteryScale: Int


        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // Registering a null receiver returns the sticky battery intent without registering
        // anything; the !! below requires that intent to exist.
        batteryStatus = this@BenchmarkService.applicationContext.registerReceiver(null, ifilter)

        val status = batteryStatus!!.getIntExtra(BatteryManager.EXTRA_STATUS, -1)

        // A full battery counts as charging, so a plugged-in device at 100% reports true.
        isCharging =
            status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        batteryScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // The extra is in tenths of a degree, and integer division drops the rest: 315 becomes 31,
        // and a missing value (-1) becomes 0.
        temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10

        // Level over scale as a fraction: 45/100 gives 0.45, and rounding gives 45. If both extras
        // are missing, -1/-1.0 gives 1.0, which reports 100.
        val pctM = batteryLevel / batteryScale.toFloat()

        val pctF = Math.round(pctM * 100)

        // getLogs, called next to build the Monitoring object, also rewrites the stored log JSON
        // before the request goes out.
        val tId = Shared.getTerminalId(this@BenchmarkService)

        // The same version name is compared at the APK check below.
        val monitoring = Monitoring(tId, isCharging, pctF, BuildConfig.VERSION_NAME, temperature, getLogs())

        Utilities(this@BenchmarkService).apiInstance().sendMonitoring(monitoring)
            .enqueue(object : Callback<List<Content>> {
                override fun onResponse(
                    call: Call<List<Content>>,
                    response: Response<List<Content>>
                ) {
                    if (response.isSuccessful) {
                        // Clearing the stored log only after success means the sessions just sent
                        // are not sent again, while a failed send leaves them to go out on the
                        // next attempt.
                        Shared.setJsonLog(this@BenchmarkService, "")
                        // The !! requires a body on every successful response.
                        val responseContent = response.body()!!

                        var linkApkN = ""
                        var versionApk = ""
                        for (apkContent in responseContent) {
                            // The entry with id -1 carries the APK link and version rather than
                            // content; if several appear, the last one wins.
                            if (apkContent.id == -1) {
                                linkApkN = apkContent.apk_url
                                versionApk = apkContent.apk_version
                                versionApk = versionApk.replace("version ", "")
                            }
                        }

                        // Dots are dropped before comparing, so "version 2.5.0" becomes "2.5.0",
                        // then 250.0, against 246.0 for "2.4.6". A multi-digit part changes the
                        // scale: "2.4.10" gives 2410. A reply with no APK entry gives 0.0.
                        val numVApk = versionApk.replace(".", "").toDoubleOrNull() ?: 0.0
                        val numVApp = BuildConfig.VERSION_NAME.replace(".", "").toDouble()

                        // Only a strictly higher server version stores the link and sets the flag;
                        // an equal or lower version changes nothing, and the flag is never cleared
                        // here.
                        if (numVApk > numVApp) {
                            Shared.setLinkApk(this@BenchmarkService, linkApkN)
                            Shared.setIsNewVersion(this@BenchmarkService, true)
                        }

                        // The body less its APK entry is the content list to compare and store.
                        var newContent = ArrayList(responseContent.filter { it.id != -1 })
                        // orderList works on the same list it is given.
                        newContent = orderList(newContent)
                        val oldContentList = Gson().fromJson(Shared.getContentJson(this@BenchmarkService), ContentList::class.java)
                        val oldContent = oldContentList.getContents()

                        // If the reply held only the APK entry, the filtered list is empty and the
                        // stored content stays as it is.
                        if (newContent != null && newContent.size != 0) {
                            if (oldContent!!.size != newContent.size) {
                                val contentList: ContentList = ContentList(newContent)
                                val contentJson = Gson().toJson(contentList)
                                Shared.setContentJson(this@BenchmarkService, contentJson)
                                val newContentSentry = newContent.toString()
                                Sentry.captureMessage("sendDataMonitor() " + newContentSentry + " OldContent" + oldContent)
                                getDownload()
                            } else {
                                for (oldItem in oldContent) {
                                    for (newItem in newContent) {
                                        if (oldItem.id == newItem.id) {
                                            if (oldItem.version != newItem.version) {
                                                val contentList: ContentList = ContentList(newContent)
                                                val contentJson = Gson().toJson(contentList)
                                                Shared.setContentJson(this@BenchmarkService, contentJson)
                                                val newContentSentry = newContent.toString()
                                                Sentry.captureMessage("sendDataMonitor() NewChanges Found content" + newContentSentry + " OldContent" + oldContent)
                                                Sentry.captureMessage("sendDataMonitor() NewChanges Found content comparation oldV " + oldItem.version + " - newV" + newItem.version)
                                                isChanged = true
                                            }
                                        }
                                    }
                                }
                                if (isChanged) {
                                    Sentry.captureMessage("sendDataMonitor() getDownload")
                                    getDownload()
                                }
                            }
                        }
                    } else {
                        // The log JSON is not cleared in this branch, so its sessions are sent
                        // again next time.
                        Sentry.captureMessage("Status: sendDataMonitor() = " + response.code())
                    }
                }

                override fun onFailure(call: Call<List<Content>>, t: Throwable) {
                    Sentry.captureMessage("Status: sendDataMonitor() = " + t)
                }
            })
    }

    // Moves the first "IP" content to the front when the list does not start with one
    internal fun orderList(contentOld: ArrayList<Content>): ArrayList<Content> {
        // Looks only at position 0, because orden equals i and only the first pass has orden 0. It
        // swaps rather than shifts: [V1, V2, IP1, IP2] becomes [IP1, V2, V1, IP2]. An empty list
        // or one starting with "IP" comes back unchanged.
        val cantidad = contentOld.size
        Log.e("TAG01", "cantidad:" + cantidad)
        Log.e("TAG01", "Contenido:$contentOld")

        var orden = 0
        var i = 0
        while (i < cantidad) {

            if (orden == 0) {
                if (!contentOld.get(i).content_type.equals("IP")) {
                    var x = 0
                    while (x < cantidad) {
                        // x starts at 0, but position 0 is already known not to be "IP", so the
                        // first match is at 1 or later.
                        if (contentOld.get(x).content_type.equals("IP")) {

                            //Cambiamos el video de posicion.
                            val v1 = contentOld.get(orden)
                            contentOld.set(orden, contentOld.get(x))

                            contentOld.set(x, v1)
                            break
                        }
                        x++
                    }
                }
            }
            i++
            orden++


        }
        return contentOld
    }

    /**
     * The loop body is empty, so the list comes back exactly as given.
     */
    private fun newList(contentOld: List<Content>): List<Content> {
        for (c in contentOld) {

        }
        return contentOld
    }

    /**
     * Asks the server for this terminal's record; only is_active equal to true opens
     * DownloadActivity, while false or null does nothing.
     */
    fun validateIdIsActive() {
        Utilities(this).apiInstance().getTerminalData(Shared.getTerminalId(this))
                .enqueue(
                        object : Callback<Terminal> {
                            override fun onResponse(call: Call<Terminal>, response: Response<Terminal>) {
                                if (response.isSuccessful()) {
                                    // The !! requires a body on every successful response.
                                    var terminal = response.body()!!
                                    if (terminal.is_active == true) {
                                        getDownload()
                                    }
                                }
                            }

                            override fun onFailure(call: Call<Terminal>, t: Throwable) {
                                Sentry.captureMessage("Status: validateIdIsActive() = " + t)
                            }
                        }
                )
    }

    /**
     * Reads the stored sessions, closes open end times, keeps recent ones, saves them back and
     * returns them. No stored JSON, unparsable JSON or a null list all give an empty list, since
     * the !! failure below is caught.
     */
    fun getLogs(): ArrayList<LogSession> {

        var logSessionList: LogSessionList? = null

        if (!Shared.getJsonLog(this).equals("")) {
            try {
                logSessionList = Gson().fromJson(Shared.getJsonLog(this), LogSessionList::class.java)
            } catch (e: Exception) {
                Sentry.captureException(e)
                Sentry.captureMessage("getLogs " + e);
                e.printStackTrace()
            }

        }

        var oldLogSessonList: ArrayList<LogSession>
        try {
            oldLogSessonList = logSessionList!!.logSessions
        } catch (e: Exception) {
            oldLogSessonList = ArrayList()
        }

        // A single session always gets its end time overwritten with now, even if one was already
        // set, and it is saved back without the age check.
        if (oldLogSessonList.size == 1) {
            val oldLog = oldLogSessonList[0]
            val endTime =
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss-05:00").format(Calendar.getInstance().time)
            oldLog.end_time = endTime
            val lista = ArrayList<LogSession>()
            lista.add(oldLog)
            val logList = LogSessionList()
            logList.logSessions = lista


            try {
                val logSessionJson = Gson().toJson(logList)
                Shared.setJsonLog(this, logSessionJson)
            } catch (e: Exception) {
                Sentry.captureMessage("getLogs Gson" + e);
                Sentry.captureException(e)
                e.printStackTrace()
            }

            return logList.logSessions
        } else if (oldLogSessonList.size > 1) {
            val oldLog = oldLogSessonList[oldLogSessonList.size - 1]
            // With several sessions, only the last one has an empty end time replaced. Earlier
            // sessions get one only when it is null, so an empty string elsewhere goes to
            // getCountOfDays as is.
            if (oldLog.end_time == null || oldLog.end_time.length == 0) {
                val endTime =
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss-05:00").format(Calendar.getInstance().time)
                oldLog.end_time = endTime
            }
            var logSessionList = ArrayList<LogSession>()
            for (i in oldLogSessonList.indices) {
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss-05:00")
                if (oldLogSessonList[i].end_time == null) {
                    oldLogSessonList[i].end_time =
                        sdf.format(Calendar.getInstance().time)
                }
                val ltr =
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss-05:00").format(Calendar.getInstance().time);
                val compareDays =
                    Utilities(this).getCountOfDays(oldLogSessonList[i].end_time, ltr);
                // Each session is measured from its end time to now: one that ended 3 days ago is
                // kept, one that ended 20 days ago is dropped.
                if (compareDays < 15) {
                    logSessionList.add(oldLogSessonList[i])
                }
            }
            //save the sessions ended within the last 15 days
            try {
                val logList = LogSessionList()
                logList.logSessions.addAll(logSessionList)
                val logSessionJson = Gson().toJson(logList)
                Shared.setJsonLog(this, logSessionJson)
            } catch (e: Exception) {
                Sentry.captureException(e)
                Sentry.captureMessage("getLogs logList" + e);
                e.printStackTrace()
            }

            return logSessionList
        } else {
            // Reached only for an empty list, which is returned without writing anything.
            return oldLogSessonList
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY makes the system recreate the service after killing it; since all setup is
        // in onCreate, the timers and wake lock come back.
        return START_STICKY;
    }

    /**
     * The order matters for what can still run: shutdown stops further ticks, but checks already
     * posted to hMonitor can still run afterwards, and cancelling serviceJob stops sends that are
     * still in progress.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.e("App fue", "Destroyed");

        unregisterReceiver(receiver);
        hMonitor.removeCallbacks(mainRunnable);
        wakeLock?.release()
        executorMonitor?.shutdown()
        serviceJob.cancel()
        RUNNING = false;
    }
}
