/*
 * Collects helpers bound to one Context: three Retrofit builders for ClaroManagementApiClient,
 * device identity lookups, checks on running tasks and installed packages, date arithmetic, vendor
 * settings launchers and a token upload. Every API builder reads the base URL from Shared when
 * called, so a stored URL change applies to the next client built. Only apiInstance fills in a
 * default URL when the stored one is empty and delivers callbacks on the main thread; updateToken
 * relies on both by building its client through apiInstance. Lookup failures are mostly sent to
 * Sentry and turned into null, false or a fixed fallback value.
 */
package com.galtarex.video.clarooh.utilities

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.galtarex.video.clarooh.R
import com.galtarex.video.clarooh.api.ClaroManagementApiClient
import com.galtarex.video.clarooh.models.Terminal
import com.galtarex.video.clarooh.models.TerminalToken
import io.sentry.Sentry
import io.sentry.protocol.User
import java.net.NetworkInterface
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds the Context that every Shared lookup, system service call and activity start below uses.
 */
class Utilities(val context : Context) {
    /**
     * lateinit: reading it before something assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pDialogCustom: AlertDialog


    /**
     * Builds a new client on each call with 90-second connect, write and read timeouts. Unlike
     * apiInstance, it neither fills in an empty URL nor sets a callback executor, so callbacks use
     * Retrofit's platform default.
     */
    fun apiInstance2(): ClaroManagementApiClient {

        val interceptor = HttpLoggingInterceptor()
        // BODY level logs the headers and full request and response bodies of every call.
        interceptor.level = HttpLoggingInterceptor.Level.BODY
        val httpclient = OkHttpClient.Builder()
            .connectTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .addInterceptor(interceptor)
            .build()

        val retrofit =
            Retrofit.Builder()
                .baseUrl(Shared.getUrl(context))
                .client(httpclient)
                .addConverterFactory(NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        return retrofit.create(ClaroManagementApiClient::class.java)
    }

    fun apiInstance(): ClaroManagementApiClient {
        // The !! throws if Shared returns null. An empty URL is replaced before the builder reads
        // it again, because Retrofit rejects an empty base URL.
        if(Shared.getUrl(context)!!.isEmpty()){
            Shared.setUrl(context,"https://tariff-api.example/");
        }

        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.BODY
        val httpclient = OkHttpClient.Builder()
            .connectTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .addInterceptor(interceptor)
            .build()

        val retrofit =
            Retrofit.Builder()
                .baseUrl(Shared.getUrl(context))
                .client(httpclient)
                .callbackExecutor(ContextCompat.getMainExecutor(context))
                .addConverterFactory(NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        return retrofit.create(ClaroManagementApiClient::class.java)
    }


    /**
     * Built the same way as apiInstance2, against the same stored base URL.
     */
    fun WeebHookApi(): ClaroManagementApiClient {

        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.BODY

        val httpclient = OkHttpClient.Builder()
            .connectTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .addInterceptor(interceptor)
            .build()

        val retrofit =
            Retrofit.Builder()
                .baseUrl(Shared.getUrl(context))
                .client(httpclient)
                .addConverterFactory(NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        return retrofit.create(ClaroManagementApiClient::class.java)
    }



    fun isActivityRunning(context: Context, nombreActivity: String): Boolean {
        // Se recibe el contecto del activity que se invocar y se verifica
        val activityManager: ActivityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Asks for at most ten tasks, so an activity that sits only in older tasks is not found.
        val runningTaskInfo = activityManager.getRunningTasks(10)
        for (i in runningTaskInfo) {

            val componentName = i.topActivity
            // Compares the top activity's fully qualified class name case-insensitively, so
            // nombreActivity must include the package. Activities below the top of a task never
            // match, and the !! throws for a task with no top activity.
            val coincidencia = componentName!!.className.equals(nombreActivity, true)
            if (coincidencia) {
                return true
            }
        }
        return false
    }
    fun getErrorRequest(errorBody: String):String {
        // Parsing sits outside the try, so a body that is not a JSON object throws JSONException
        // to the caller. For example, {"error":"x"} returns x and {} returns an empty string.
        val jObjError = JSONObject(errorBody)
        try {
            if (jObjError.has("error")){

                return jObjError.getString("error")
            }
        }catch (e: Exception) {

            Log.e("Error utils 313", "${e.message}")
        }

        return  ""
    }


    fun addSentryIdStore() {
        // The id is the terminal id, and the username is the store name and store id joined by a
        // space. A null value becomes the text null through the string template.
        val user = User()
        user.id = "${Shared.getTerminalId(context)}"
        user.username = "${Shared.getStoreName(context)} ${Shared.getStoreId(context)}"
        Sentry.setUser(user)
    }


    fun getSerialNumber(): String? {
        var serialNumber: String? = null
        try {
            // Reads system properties by reflection on the hidden SystemProperties class. The
            // Class object passed as receiver is ignored because get is static.
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java)
            var serial = get.invoke(c, "gsm.sn1") as String
            // Each later key is tried only while every earlier one gave an empty string, so the
            // first non-empty value wins.
            if (serial == "") serial = get.invoke(c, "ril.serialnumber") as String
            if (serial == "") serial = get.invoke(c, "ro.serialno") as String
            if (serial == "") serial = get.invoke(c, "sys.serialnumber") as String
            // This is the last fallback. Where the platform withholds the serial, it holds
            // Build.UNKNOWN, which is non-empty and so is returned.
            if (serial == "") serial = Build.SERIAL
            // An empty serial is reported as null
            if (serial != "") serialNumber = serial
        } catch (e: Exception) {
            // Any failure, including a missing class or a failed cast, leaves the result null.
            Sentry.captureMessage("getSerialNumber $e")
            Sentry.captureException(e)
            e.printStackTrace()
        }
        return serialNumber
    }



    fun getMacAddress(): String{

        try {
            // Only the interface named wlan0 is formatted. If none exists, the loop ends and the
            // fixed fallback address is returned.
            val all: List<NetworkInterface> =
                Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in all) {
                if (!nif.name.equals("wlan0", ignoreCase = true)) continue

                // A wlan0 with no readable hardware address also yields the fallback.
                val macBytes = nif.hardwareAddress ?: return "02:00:00:00:00:00"

                val res1 = StringBuilder()
                for (b in macBytes) {
                    // Each byte becomes two uppercase hex digits and a colon. %X formats a
                    // negative Byte as its unsigned value, so -1 gives FF.
                    res1.append(String.format("%02X:", b))
                }

                if (res1.isNotEmpty()) {
                    // Drops the trailing colon, so 0A:1B: becomes 0A:1B.
                    res1.deleteCharAt(res1.length - 1)
                }
                return res1.toString()
            }
        } catch (ex: Exception) {
            Sentry.captureMessage("getMacAddress$ex")
            Sentry.captureException(ex)
        }
        return "02:00:00:00:00:00"
    }

    //Contiene la verfificacion si una aplicacion esta instalada en el movil
    fun isPackageInstalled(packageName: String?, packageManager: PackageManager): Boolean {
        return try {
            // Flags 0 only asks whether the package exists. A null name throws
            // NullPointerException from !!, which the catch does not handle.
            packageManager.getPackageInfo(packageName!!, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            Sentry.captureMessage("isPackageInstalled $e")
            Sentry.captureException(e)
            false
        }
    }


    /**
     * Splits the gap into days, hours, minutes and seconds, but returns only the minutes
     * remainder. For example, a gap of 1 day 2 hours 5 minutes 30 seconds returns 5; a negative
     * gap gives a non-positive value.
     */
    fun printDifference(startDate: Date, endDate: Date): Long {
        //milliseconds
        val different = endDate.time - startDate.time
        val secondsInMilli: Long = 1000
        val minutesInMilli = secondsInMilli * 60
        val hoursInMilli = minutesInMilli * 60
        val daysInMilli = hoursInMilli * 24
        val elapsedDays = different / daysInMilli
        var remain = different % daysInMilli
        val elapsedHours = remain / hoursInMilli
        remain %= hoursInMilli
        val elapsedMinutes = remain / minutesInMilli
        remain %= minutesInMilli
        val elapsedSeconds = remain / secondsInMilli
        return elapsedMinutes
    }



    fun permisionMiui(){

        try{
                // First attempt: opens the permission editor for this app, only when the security
                // center package is installed. Any exception is ignored.
                val packageManager = context.packageManager
                val packageName = "com.miui.securitycenter"
                if (this.isPackageInstalled(packageName, packageManager)) {
                    val i = Intent("miui.intent.action.APP_PERM_EDITOR")
                    i.setClassName(
                        packageName,
                        "com.miui.permcenter.permissions.PermissionsEditorActivity"
                    )
                    i.putExtra("extra_pkgname", context.packageName)
                    this.context.startActivity(i)

                }

        }catch (e: Exception){ }

        try{
            // Second attempt: opens the hidden apps screen without first checking that it
            // resolves. Only ActivityNotFoundException is caught here.
            val intent = Intent()
            intent.component = ComponentName(
                "com.miui.powerkeeper",
                "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"
            )
            intent.putExtra("package_name", context.packageName)
            intent.putExtra("package_label", context.getText(R.string.app_name))
            context.startActivity(intent)        }
        catch (e: ActivityNotFoundException) { }


            //ACCESS BACKGROUND
            try {
                val intent = Intent()
                // Picks the autostart screen by manufacturer, compared case-insensitively. For any
                // other maker the intent has no component.
                val manufacturer = Build.MANUFACTURER
                if ("xiaomi".equals(manufacturer, ignoreCase = true)) {
                    intent.component = ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity"
                    )
                } else if ("oppo".equals(manufacturer, ignoreCase = true)) {
                    intent.component = ComponentName(
                        "com.coloros.safecenter",
                        "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                    )
                } else if ("vivo".equals(manufacturer, ignoreCase = true)) {
                    intent.component = ComponentName(
                        "com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                    )
                }
                val list = context.packageManager.queryIntentActivities(
                    intent,
                    PackageManager.MATCH_DEFAULT_ONLY
                )
                // Starts the screen only when at least one activity matches the intent.
                if (list.size > 0) {
                    context.startActivity(intent)
                }
            } catch (e: Exception) {
                Log.d("Error", "" + e)
            }

            // Set after all three attempts, whether or not any screen opened. An exception other
            // than ActivityNotFoundException from the second attempt leaves this line unreached.
            Shared.setPermission(context, true)

    }


    /**
     * Returns whole calendar days from the earlier of saveDateString and today to
     * actualDateString. The result is negative when actualDateString falls before that start.
     */
    fun getCountOfDays(saveDateString: String, actualDateString: String): Int {

        // The -05:00 offset is literal text in the pattern, so inputs must end with it. Today is
        // formatted and re-parsed with the same pattern, so its value is truncated to seconds like
        // the inputs.
        val format = SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss-05:00", Locale.getDefault())
        var saveDate: Date? = null
        var lastDate: Date? = null
        var actualDate: Date? = null

        try {
            saveDate = format.parse(saveDateString)
            lastDate = format.parse(actualDateString)
            actualDate = format.parse(format.format(Date()))
        } catch (e: ParseException) {
            Sentry.captureMessage("getCountOfDays$e")
            Sentry.captureException(e)
            e.printStackTrace()
        }

        val year: Int
        val month: Int
        val day: Int

        // The start day is the earlier of the saved date and today
        if (saveDate!!.before(actualDate)) {
            val cCreated = Calendar.getInstance()
            cCreated.time = saveDate
            year = cCreated.get(Calendar.YEAR)
            month = cCreated.get(Calendar.MONTH)
            day = cCreated.get(Calendar.DAY_OF_MONTH)
        } else {
            val cToday = Calendar.getInstance()
            cToday.time = actualDate
            year = cToday.get(Calendar.YEAR)
            month = cToday.get(Calendar.MONTH)
            day = cToday.get(Calendar.DAY_OF_MONTH)
        }

        val cLast= Calendar.getInstance()
        cLast.setTime(lastDate)
      val  yearLast = cLast.get(Calendar.YEAR)
        val  monthLast = cLast.get(Calendar.MONTH)
        val  dayLast = cLast.get(Calendar.DAY_OF_MONTH)

        val cCreateatLast = Calendar.getInstance()
        val cTodayLast = Calendar.getInstance()

        //create the date objects and clear the time attributes
        cCreateatLast.clear()
        // clear() zeroes the time fields, so both calendars sit at midnight in the default zone.
        // For example, start day 10 and end day 13 of one month give 3.
        cCreateatLast.set(year, month, day)

        cTodayLast.clear()
        cTodayLast.set(yearLast, monthLast, dayLast)

        // 1000*60*60*24 is 86,400,000 and fits in an Int. Days three apart give 259,200,000 /
        // 86,400,000 = 3; rounding keeps a 23- or 25-hour day across a daylight-saving change
        // counted as one.
        val days = ( (cTodayLast.timeInMillis - cCreateatLast.timeInMillis).toFloat() / (1000 * 60 * 60 * 24)  )
        //calculate the differenece so it returns an int.
        //note the format of 1000*60*60*24.

        return Math.round(days)
    }


    /**
     * Sends the token for the terminal. onResponse ignores the result, including error status
     * codes. Only a transport failure shows a Toast, on the main thread through apiInstance's
     * executor.
     */
    fun updateToken(idTerminal: String, tokenFcm: String?){
        val terminalToken = TerminalToken()
        // A null token stays null, and Gson omits null fields from the request body by default.
        terminalToken.token = tokenFcm

        Utilities(context).apiInstance().sendFirebaseTokenUpdate(idTerminal,terminalToken).enqueue(object : Callback<Terminal> {
            override fun onResponse(call: Call<Terminal>, response: Response<Terminal>) {
            }
            override fun onFailure(call: Call<Terminal>, t: Throwable) {
                Toast.makeText(context, R.string.chanels_fail, Toast.LENGTH_LONG).show()

            }
        })
    }

}
