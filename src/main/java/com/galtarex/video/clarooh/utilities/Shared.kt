/*
 * Persists device and app settings as key-value pairs in one private SharedPreferences file, with
 * a getter and a setter for each setting. Every setter opens an editor, writes one key and calls
 * apply, which updates the in-memory copy at once and writes to disk in the background, so a
 * getter called right after sees the new value. When a key was never written, each getter supplies
 * its own default, and these defaults differ by key: some flags start true, ids start at -1 and
 * strings start empty. The object keeps no state of its own and looks the file up again from the
 * given Context on every call.
 */
package com.galtarex.video.clarooh.utilities

import android.content.Context
import com.galtarex.video.clarooh.BuildConfig

object Shared {

    /**
     * Name of the single preferences file that all methods share; renaming it would leave every
     * stored value behind in the old file.
     */
    private const val SHARE_PREFERENCES = "shared_preferences_ohh"
    /**
     * The key strings below are the stored identifiers; changing one makes values saved under the
     * old key unreachable, and its getter then returns the default.
     */
    private const val IS_REGISTERED = "isRegistered"
    private const val IS_NEW_USER = "new_user"
    private const val TERMINAL_ID = "terminal_id"
    private const val STORE_NAME = "store_name"
    private const val STORE_ID = "store_id"
    private const val CONTENT_JSON = "content_json"
    private const val LAST_DATE = "last_date"
    private const val LAST_DATE_MONITOR = "last_date_monitor"
    private const val TABLE = "table_id"
    private const val POSITION = "position"
    private const val RANDOM_ID = "ramdon_id"
    private const val JSON_LOG = "json_log"
    private const val TOKEN_FCM = "token_fcm"
    private const val MIUI_PERMISSION = "permission_miui"
    private const val URL = "url"
    private const val DATAACTIV = "dataactiv"
    private const val LINK_APK = "linkapp"
    private const val NEW_VERSION = "newversion"
    private const val WAITING = "WAITING"
    private const val BLOKED = "bloked"
    private const val NEED_LOCK = "needlock"
    private const val DOWNLOAD_NOW = "donwload_isnow"
    private const val VERSION_APP = "version_app"
    private const val LOCK = "lock"
    private const val BRIGHTNESS = "brightness"
    private const val ACTIVATE_PHONE = "activate_phone"

    /**
     * Defaults to false, so a fresh install reads as not registered until setRegistered(context,
     * true) runs.
     */
    fun getIsRegistered(context: Context): Boolean =
            context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE)
                   .getBoolean(IS_REGISTERED, false)

    fun setRegistered(context: Context, isRegistered: Boolean) {
        val editor = context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.putBoolean(IS_REGISTERED, isRegistered)
        editor.apply()
    }

    /**
     * Unlike most flags here this defaults to true, so a device that never called setNewUser
     * counts as new.
     */
    fun getNewUser(context: Context): Boolean =
            context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE)
                   .getBoolean(IS_NEW_USER, true)

    fun setNewUser(context: Context, isnewuser: Boolean) {
        val editor = context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.putBoolean(IS_NEW_USER, isnewuser)
        editor.apply()
    }

    /**
     * Returns -1 when no id has been stored, so an id actually saved as -1 cannot be told apart
     * from an unset one.
     */
    fun getTerminalId(context: Context): Int =
            context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE)
                   .getInt(TERMINAL_ID, -1)

    fun setTerminalId(context: Context, terminalId: Int) {
        val editor = context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.putInt(TERMINAL_ID, terminalId)
        editor.apply()
    }

    fun setStoreName(context: Context, name: String) {
        val editor = context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.putString(STORE_NAME, name)
        editor.apply()
    }

    /**
     * A missing key yields the empty string rather than null.
     */
    fun getStoreName(context: Context): String? =
            context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE)
                   .getString(STORE_NAME, "")

    fun setStoreId(context: Context, storeId: Int) {
        val editor = context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.putInt(STORE_ID, storeId)
        editor.apply()
    }

    /**
     * getInt returns a plain int, so when nothing is stored the result is -1 rather than null.
     */
    fun getStoreId(context: Context): Int? =
            context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE)
                    .getInt(STORE_ID, -1)

    fun setPosition(context: Context, position: Int) {
        val editor = context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.putInt(POSITION, position)
        editor.apply()
    }

    /**
     * Reads -1 until setPosition runs, so a stored 0 is a real position and distinct from unset.
     */
    fun getPosition(context: Context): Int? =
            context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE)
                    .getInt(POSITION, -1)

    fun setTableId(context: Context, tableId: Int) {
        val editor = context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.putInt(TABLE, tableId)
        editor.apply()
    }

    fun getTableId(context: Context): Int? =
            context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE)
                    .getInt(TABLE, -1)

    /**
     * Stores the app's version name rather than a caller value.
     */
    fun setVersionApp(context: Context) {
        val editor = context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE).edit()
        // Comparing getVersionApp with BuildConfig.VERSION_NAME later shows whether the stored
        // name matches the running build.
        editor.putString(VERSION_APP, BuildConfig.VERSION_NAME)
        editor.apply()
    }

    fun getVersionApp(context: Context): String? =
            context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE)
                    .getString(VERSION_APP, "")

    /**
     * Holds a whole JSON document as one string; nothing here parses or checks it, so any text is
     * stored and returned unchanged.
     */
    fun setContentJson(context: Context, contentJSON: String) {
        val editor = context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.putString(CONTENT_JSON, contentJSON)
        editor.apply()
    }

    fun getContentJson(context: Context): String? =
            context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE)
                    .getString(CONTENT_JSON, "")

    fun setRandomId(context: Context, randomId: String) {
        val editor = context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.putString(RANDOM_ID, randomId)
        editor.apply()
    }

    fun getRandomId(context: Context): String? =
            context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE)
                    .getString(RANDOM_ID, "")

    fun setLastDate(context: Context, time: Long) {
        val editor = context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.putLong(LAST_DATE, time)
        editor.apply()
    }

    /**
     * Returns 0 until setLastDate runs; the Long is stored as given, with no unit conversion.
     */
    fun getLastDate(context: Context): Long =
            context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE)
                    .getLong(LAST_DATE, 0)

    fun setJsonLog(context: Context, jsonLog: String) {
        val editor = context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.putString(JSON_LOG, jsonLog)
        editor.apply()
    }

    fun getJsonLog(context: Context): String? =
            context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE)
                    .getString(JSON_LOG, "")

    /**
     * Accepts null; in SharedPreferences, putString with a null value removes the key, so
     * getTokenFcm then returns the empty default.
     */
    fun setTokenFcm(context: Context, token: String?) {
        val editor = context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.putString(TOKEN_FCM, token)
        editor.apply()
    }

    fun getTokenFcm(context: Context): String? =
            context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE)
                    .getString(TOKEN_FCM, "")

    fun setPermission(context: Context, permission: Boolean) {
        val editor = context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.putBoolean(MIUI_PERMISSION, permission)
        editor.apply()
    }

    fun getPermission(context: Context): Boolean =
            context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE)
                    .getBoolean(MIUI_PERMISSION, false)

    fun setDownloadComplete(context: Context, downloadComplete: Boolean) {
        val editor = context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.putBoolean(DOWNLOAD_NOW, downloadComplete)
        editor.apply()
    }

    /**
     * Shares the key written by setDownloadComplete and reads false until a download is marked
     * complete.
     */
    fun getDownloadComplete(context: Context): Boolean =
            context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE)
                    .getBoolean(DOWNLOAD_NOW, false)

    /**
     * Stores only an on/off flag, not a brightness level, and reads false when unset.
     */
    fun setBrightness(context: Context, brightness: Boolean) {
        val editor = context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.putBoolean(BRIGHTNESS, brightness)
        editor.apply()
    }

    fun getBrightness(context: Context): Boolean =
            context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE)
                    .getBoolean(BRIGHTNESS, false)

    /**
     * Writes the key that getLock reads; isLock reads a different key.
     */
    fun setLock(context: Context, lock: Boolean) {
        val editor = context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.putBoolean(LOCK, lock)
        editor.apply()
    }

    fun getLock(context: Context): Boolean =
            context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE)
                    .getBoolean(LOCK, false)

    /**
     * As with setTokenFcm, a null url removes the key, so getUrl then returns the empty string.
     */
    fun setUrl(context: Context, url: String?) {
        val editor = context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.putString(URL, url)
        editor.apply()
    }

    fun getUrl(context: Context): String? =
            context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE)
                    .getString(URL, "")

    fun setActivateDataServer(context: Context, dataActivate: Boolean) {
        val editor = context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.putBoolean(DATAACTIV, dataActivate)
        editor.apply()
    }

    /**
     * Defaults to true, so this setting counts as on until it is explicitly set to false.
     */
    fun getActivateDataServer(context: Context): Boolean =
            context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE)
                    .getBoolean(DATAACTIV, true)

    fun setLinkApk(context: Context, linkApk: String) {
        val editor = context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.putString(LINK_APK, linkApk)
        editor.apply()
    }

    /**
     * Falls back to a built-in download link when none is stored. The !! would turn a null result
     * into a NullPointerException, but with a non-null default and a setter that takes only
     * non-null strings, a non-null string is expected.
     */
    fun getLinkApk(context: Context): String =
            context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE)
                    .getString(LINK_APK, "https://apps.example/media/apks/app_prod.apk")!!

    fun setIsNewVersion(context: Context, isNewVersion: Boolean) {
        val editor = context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.putBoolean(NEW_VERSION, isNewVersion)
        editor.apply()
    }

    /**
     * Reads false until setIsNewVersion(context, true) runs.
     */
    fun isNewVersion(context: Context): Boolean =
            context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE)
                    .getBoolean(NEW_VERSION, false)

    fun setWaiting(context: Context, waiting: Boolean) {
        val editor = context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.putBoolean(WAITING, waiting)
        editor.apply()
    }

    /**
     * Defaults to true, so a device with no stored value is treated as waiting.
     */
    fun isWaiting(context: Context): Boolean =
            context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE)
                    .getBoolean(WAITING, true)

    /**
     * Stored as an Int rather than a Boolean, so more than two states can be recorded; 0 is
     * returned when unset.
     */
    fun setIsBloked(context: Context, bloked: Int) {
        val editor = context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.putInt(BLOKED, bloked)
        editor.apply()
    }

    fun getIsBloked(context: Context): Int =
            context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE)
                    .getInt(BLOKED, 0)

    fun setNeedLock(context: Context, needLock: Boolean) {
        val editor = context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.putBoolean(NEED_LOCK, needLock)
        editor.apply()
    }

    /**
     * Reads the key written by setNeedLock, not the one written by setLock; getLock reads that
     * other key.
     */
    fun isLock(context: Context): Boolean =
            context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE)
                    .getBoolean(NEED_LOCK, false)

    fun setLastDateMonitor(context: Context, time: Long) {
        val editor = context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.putLong(LAST_DATE_MONITOR, time)
        editor.apply()
    }

    /**
     * Kept separate from getLastDate so the two timestamps update independently; both read 0 until
     * first set.
     */
    fun getLastDateMonitor(context: Context): Long =
            context.getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE)
                    .getLong(LAST_DATE_MONITOR, 0)
}
