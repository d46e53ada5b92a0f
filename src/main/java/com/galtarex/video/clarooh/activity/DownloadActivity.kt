/*
 * Fetches this terminal's media list and downloads each entry into app-private storage, one at a
 * time, before opening VideoActivity. contentCheckFirstTime moves the first "IP" entry to the
 * front, stores the list as JSON through Shared, reads it back into contentList and draws a run
 * suffix. startDownload and download then walk contentList by the position field, advancing after
 * a saved file and repeating the entry otherwise. Each file is named by fileName plus the suffix,
 * so deleteExcept can remove older media once the last file of the run is saved. Completion writes
 * flags and the suffix to Shared.
 */
package com.galtarex.video.clarooh.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.UserManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.google.gson.Gson
import com.galtarex.video.clarooh.R
import com.galtarex.video.clarooh.models.Content
import com.galtarex.video.clarooh.models.ContentList
import com.galtarex.video.clarooh.utilities.DemoDeviceAdmin
import com.galtarex.video.clarooh.utilities.KotlinUtil2
import com.galtarex.video.clarooh.utilities.Shared
import com.galtarex.video.clarooh.utilities.Utilities

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import okhttp3.ResponseBody

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DownloadActivity : AppCompatActivity() {

    companion object {
        /** The name the entry at position is written under, before the run suffix and extension. */
        fun fileName(content: Content, position: Int): String {
            // Example: a non-"IP", non-"I" entry at position 2 gives "/mediacontent2". Every "IP"
            // entry maps to "/price" and every "I" entry to "/content", so two entries of one such
            // type in a run share a name, and the later write replaces the earlier file.
            var nameFile = "/mediacontent$position"
            if (content.content_type == "IP") {
                nameFile = "/price"
            } else if (content.content_type == "I") {
                nameFile = "/content"
            }
            return nameFile
        }
    }

    private lateinit var btnRetry: Button
    /**
     * Filled from the copy stored in Shared inside contentCheckFirstTime; download indexes it with
     * position, so it must be filled before startDownload runs.
     */
    var contentList: ContentList = ContentList()
    /**
     * Index of the entry being downloaded; it only moves forward after a successful write, and
     * fileName also uses it for the mediacontent name.
     */
    var position = 0
    private var pb_download: ProgressBar? = null
    private lateinit var devicePolicyManager: DevicePolicyManager
    private lateinit var demoDeviceAdmin: ComponentName
    private var filesArray: Array<String>? = null

    /**
     * Matched in onRequestPermissionsResult to recognise the storage request made by
     * askPermission.
     */
    private val REQUEST_CODE = 17

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        pb_download = this.findViewById(R.id.pb_download)
        btnRetry = this.findViewById(R.id.btnretry)

        // Retry restarts from the list fetch, not from the failed file; the button is shown only
        // when fetching the list fails or returns nothing.
        btnRetry.setOnClickListener {
            btnRetry.visibility = View.GONE

            downloadBackground()

        }

        // Downloading starts directly on creation; checkPermision is reached only through
        // onRequestPermissionsResult.
        downloadBackground()
    }

    private fun addOverlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                // Opens the system screen where the user can let this package draw over other
                // apps, under request code 1231.
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                startActivityForResult(intent, 1231)
            }
        }
    }

    private fun checkPermision() {

        // The two lateinit fields are assigned only here, so reading them before this method runs
        // throws.
        devicePolicyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        demoDeviceAdmin = ComponentName(this, DemoDeviceAdmin::class.java)

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Unless this app holds device or profile owner rights, this throws
                // SecurityException, which is only logged before the method goes on.
                devicePolicyManager.clearUserRestriction(demoDeviceAdmin, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)
            }
        } catch (se: SecurityException) {
            Log.e("TAG", se.message!!)
        }

        // Opens the write-settings screen for this package and, right after, the device-admin
        // activation screen; neither waits for the user, so both are launched back to back.
        val intent = Intent("android.settings.action.MANAGE_WRITE_SETTINGS")
        intent.data = Uri.parse("package:$packageName")
        startActivity(intent)


        val intent2: Intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
        intent2.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, demoDeviceAdmin)
        intent2.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Disable app")

        startActivityForResult(intent2, 1502)

        // From API 23 the overlay and Shared checks run and the storage permission is requested,
        // with the answer arriving in onRequestPermissionsResult.
        if (shouldAskPermission()) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Overlay permission is requested on every manufacturer except Xiaomi, compared
                // without regard to case.
                if (!Build.MANUFACTURER.equals("xiaomi", ignoreCase = true))
                    addOverlay()
                // When the flag stored in Shared is false, Utilities.permisionMiui runs.
                if (!Shared.getPermission(this)) {
                    Utilities(this).permisionMiui()
                }

                askPermission()
            } else {
                downloadBackground()
            }
        } else {
            downloadBackground()
        }
    }


    private fun downloadBackground() {

        btnRetry.visibility = View.GONE
        contentCheckFirstTime()

    }

    private fun shouldAskPermission(): Boolean {
        // True from API 23, where runtime permissions apply; LOLLIPOP_MR1 is API 22.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
    }

    private fun askPermission() {
        ActivityCompat.requestPermissions(
            this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            REQUEST_CODE
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_CODE -> try {

                // grantResults can be empty when the request is interrupted; indexing it then
                // throws, and the catch handles that the same way as a denial.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadBackground()
                } else {

                    checkPermision()
                }
            } catch (e: Exception) {

                checkPermision()
            }
        }
    }

    fun contentCheckFirstTime() {
        // Retrofit on Android runs both callbacks on the main thread, so views are changed
        // directly inside them.
        Utilities(this).apiInstance().getContents(Shared.getTerminalId(this))
            .enqueue(object : Callback<List<Content>> {
                override fun onFailure(call: Call<List<Content>>, t: Throwable) {
                    btnRetry.visibility = View.VISIBLE
                    Toast.makeText(this@DownloadActivity, "Error al obtener la data", Toast.LENGTH_LONG).show()
                }

                @SuppressLint("LogNotTimber")
                override fun onResponse(call: Call<List<Content>>, response: Response<List<Content>>) {

                    // Only status 200 counts; any other status sends the same request again at
                    // once, with no delay and no limit.
                    if (response.code() == 200) {
                        // A null body or an empty list ends the flow here, with btnRetry shown.
                        if (response.body().isNullOrEmpty()) btnRetry.visibility = View.VISIBLE
                        if (response.body() != null) {
                            if (response.body()!!.isNotEmpty()) {

                                // ordena

                                var listNewOrder = orderList(response.body() as ArrayList<Content>)

                                Log.e("TAG01","listNewOrder:"+listNewOrder)
                                // contentList is parsed back from the JSON that Shared stored, not
                                // taken from the response list itself.
                                var json = Gson().toJson(ContentList(listNewOrder))
                                Shared.setContentJson(this@DownloadActivity, json)
                                contentList = Gson().fromJson(
                                    Shared.getContentJson(this@DownloadActivity),
                                    ContentList::class.java
                                )
                                val random = KotlinUtil2()
                                // Every file saved in this run carries this suffix, built from
                                // KotlinUtil2 with arguments 3 and 7, so deleteExcept can tell
                                // this run's files from older ones.
                                var newRandomId = "_${random.getRandomString(3)}${random.getRandomNumber(7)}"
                                startDownload(newRandomId)
                            }
                        }
                    } else {

                        contentCheckFirstTime()
                    }

                }

            })
    }

    // Mueve el primer contenido "IP" al inicio
    private fun orderList(contentOld: MutableList<Content>): MutableList<Content> {

        // Only the first pass can act, because position is 0 only then. Example: [V, IP, V]
        // becomes [IP, V, V] after the swap. With no "IP" entry, or with one already first, the
        // list is unchanged.
        var cantidad = contentOld.size
        Log.e("TAG01","cantidad:"+cantidad)
        Log.e("TAG02","Contenido:"+contentOld)
        // This local variable hides the activity field of the same name; it only counts passes in
        // step with a.
        var position = 0
        var a = 0
        while (a < cantidad) {
            // Example: for [V, V, IP], the first pass scans b from 0, finds "IP" at 2 and swaps it
            // with index 0, giving [IP, V, IP]-free order [IP, V, V].
            if (position == 0 && contentOld[a].content_type != "IP"){
                var b= position
                while (b < cantidad) {
                    if (contentOld[b].content_type == "IP"){

                        var listTemp = contentOld[position]
                        contentOld[position] = contentOld[b]
                        contentOld[b] = listTemp
                        break
                    }
                    b++
                }

            }
            position++
            a++
        }

        // The caller's list is changed in place and the same object is returned.
        return contentOld
    }



    private fun newList(contentOld: MutableList<Content>): MutableList<Content> {

        for (i in contentOld.indices) {
            // verifico si itesm !=
            if (contentOld[i].content_type != "IP"){
              for (e in contentOld.indices){
                  // verifico si existe item IP
                  if (contentOld[e].content_type == "IP"){
                      // guardo el valor temporal item 0
                      var listTemp = contentOld [0]
                      // cambio el elemento en e por la primera posicion
                      contentOld[0] = contentOld[e]
                      //asiento item pos guardada en e
                      contentOld[e] = listTemp
                      // guardo item pos 0 en lugar de pos
                      contentOld.add(0,contentOld[0])
                      break
                  }
              }

            }

        }
        return contentOld

    }


    fun startDownload(newRandomId: String) {
        // The field position is read at call time, so both retries and advances go through this
        // one method.
        download(contentList.contents[position], newRandomId)
    }

    fun download(content: Content, newRandomId: String) {
        // The extension keeps its dot, e.g. "clip.mp4" gives ".mp4"; with no dot, lastIndexOf
        // returns -1 and substring throws.
        val extension = content.file.substring(content.file.lastIndexOf("."))
        val nameFile = fileName(content, position)

        Utilities(this)
            .apiInstance()
            .downloadContent(content.file)
            .enqueue(object : Callback<ResponseBody> {
                // A network failure shows a toast and fetches the same entry again at once, with
                // no limit.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Toast.makeText(this@DownloadActivity, "Error al descargar", Toast.LENGTH_LONG).show()
                    startDownload(newRandomId)
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) {
                        // The body is written off the main thread; uiThread then runs the
                        // bookkeeping back on it, so position only changes on the main thread.
                        doAsync {
                            var error: Exception? = null

                            var save: Boolean? = false
                            try {
                                save = writeResponseBodyToDisk(
                                    response.body()!!, nameFile, extension, newRandomId
                                )
                                // Files from earlier runs are removed only once the last new file
                                // is saved.
                                if (save == true && contentList.contents.size == position + 1)
                                    deleteExcept(nameFile, extension, newRandomId)
                            } catch (e: Exception) {
                                error = e
                            }

                            uiThread {
                                // An exception, such as one thrown for a null body, is only
                                // logged; position stays the same and no further download starts.
                                if (error != null) {
                                    Log.e("Error", "" + error)
                                } else {
                                    // A failed write downloads the same position again.
                                    if (save == true) {
                                        position++
                                    }

                                    // Example: with three entries, saving the third moves position
                                    // to 3, equal to the size, so completion runs; before that,
                                    // the next entry downloads.
                                    if (contentList.contents.size == position) {
                                        // newUser and waiting are the flags MainActivity reads on
                                        // later launches; the stored suffix names the files just
                                        // saved.
                                        Shared.setNewUser(this@DownloadActivity, false)
                                        Shared.setRandomId(this@DownloadActivity, newRandomId)
                                        Shared.setDownloadComplete(this@DownloadActivity, true)
                                        Shared.setWaiting(this@DownloadActivity, true)

                                        val intent = Intent(
                                            this@DownloadActivity,
                                            VideoActivity::class.java
                                        )
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        startActivity(intent)
                                        finish()
                                    } else {
                                        startDownload(newRandomId)
                                    }
                                }
                            }
                        }
                    } else {
                        // A non-2xx download response shows a toast and fetches the same entry
                        // again.
                        Toast.makeText(this@DownloadActivity, "Intentando de nuevo", Toast.LENGTH_LONG).show()
                        startDownload(newRandomId)
                    }
                }
            })
    }

    private fun salvar(
        body: ResponseBody,
        nameFile: String,
        extension: String,
        randomId: String
    ): Boolean {

        var result: Boolean

        var `is`: InputStream? = null
        var bis: BufferedInputStream? = null
        var fos: FileOutputStream? = null
        try {
            `is` = ByteArrayInputStream(body.bytes())
            bis = BufferedInputStream(`is`!!)

            fos = FileOutputStream(
                applicationContext.filesDir.toString() + nameFile + randomId + extension
            )
            var current = 0
            val data = ByteArray(1024)
            while ((bis.read(data, 0, data.size).also { current = it }) != -1) {
                fos.write(data, 0, current)
            }

            val file = File(applicationContext.filesDir.toString() + nameFile + randomId + extension)
            result = file.exists() && file.canRead()
        } catch (e: Exception) {
            result = false
            Log.e("error ", e.toString())
        } finally {
            try {
                if (fos != null) {
                    fos.close()
                }
            } catch (ioe: IOException) {
                // just going to ignore this one
            }

            try {
                if (bis != null) {
                    bis.close()

                }
            } catch (ioe: IOException) {
            }

        }
        return result
    }

    /**
     * Deletes each file in filesDir whose name lacks randomId and contains ".mp4" or ".jpeg".
     * Every file of the current run contains randomId, so those stay, as do files with other
     * extensions. A listing or delete failure is swallowed.
     */
    fun deleteExcept(dir: String, extension: String, randomId: String) {
        try {

            File(applicationContext.filesDir.toString()).listFiles()?.let {
                for (file in it) {
                    if (!file.name.contains(randomId) && file.name != dir + randomId + extension) {

                        if (file.name.contains(".mp4") || file.name.contains(".jpeg")) {
                            file.delete()
                        }
                    } else {
                        Log.e("find the", "File")
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Streams the body in 4 KB chunks to filesDir + nameFile + randomId + extension; for example,
     * "/price", "_X" and ".jpeg" give filesDir + "/price_X.jpeg". Opening the stream replaces any
     * existing file with that name. It returns true once the data is flushed, and false on an
     * IOException while reading or writing. download then fetches the same entry again.
     */
    fun writeResponseBodyToDisk(
        body: ResponseBody,
        nameFile: String,
        extension: String,
        randomId: String
    ): Boolean {

        try {
            var `is`: InputStream? = null
            var os: OutputStream? = null
            try {
                val fileReader = ByteArray(4096)
                `is` = body.byteStream()
                os = FileOutputStream(
                    File(
                        applicationContext.filesDir.toString() + nameFile + randomId + extension
                    )
                )
                while (true) {
                    val read = `is`!!.read(fileReader)
                    if (read == -1) {
                        break
                    }
                    os.write(fileReader, 0, read)
                }
                os.flush()
                // The finally block still closes both streams before true reaches the caller.
                return true
            } catch (e: IOException) {
                return false
            } finally {
                if (`is` != null) {
                    `is`.close()
                }

                if (os != null) {
                    os.close()
                }

            }
        } catch (e: IOException) {
            // a failure while closing the streams counts as a failed write
            return false
        }
    }


}
