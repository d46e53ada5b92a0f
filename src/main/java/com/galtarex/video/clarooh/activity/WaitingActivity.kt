/*
 * Runs the screen a terminal shows while it waits for activation. On open it shows the device
 * identifiers, starts BenchmarkService and asks for storage permission. The permission button
 * walks the user through system settings, device-admin, overlay and storage prompts. The accept
 * button asks the server whether this terminal is active and, if so, replaces this screen with
 * DownloadActivity. Both checkStoragePermission and checkPermision build a new downloadController
 * from Shared.getLinkApk, and the device-policy fields are set only by checkPermision.
 */
package com.galtarex.video.clarooh.activity

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.annotation.TargetApi
import android.app.ProgressDialog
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
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.google.android.material.snackbar.Snackbar
import com.galtarex.video.clarooh.R
import com.galtarex.video.clarooh.services.BenchmarkService
import com.galtarex.video.clarooh.utilities.DemoDeviceAdmin
import com.galtarex.video.clarooh.utilities.DownloadController
import com.galtarex.video.clarooh.utilities.Shared
import com.galtarex.video.clarooh.utilities.Utilities
import com.galtarex.video.clarooh.utilities.checkSelfPermissionCompat
import com.galtarex.video.clarooh.utilities.requestPermissionsCompat
import com.galtarex.video.clarooh.utilities.shouldShowRequestPermissionRationaleCompat
import com.galtarex.video.clarooh.utilities.showSnackbar

import java.util.UUID

import kotlinx.android.synthetic.main.activity_waiting.*

import retrofit2.Callback
import retrofit2.Call
import retrofit2.Response
import com.galtarex.video.clarooh.models.Terminal

class WaitingActivity : AppCompatActivity() {

    /**
     * Stays null until the permission button runs checkPermision, which is its only writer.
     */
    private var demoDeviceAdmin: ComponentName? = null
    private var devicePolicyManager: DevicePolicyManager? = null
    /**
     * Assigned in onCreate through checkStoragePermission and replaced on each permission-button
     * press, so it is initialised before any user action can reach it.
     */
    lateinit var downloadController: DownloadController
    /**
     * Passed only by askPermission; requestStoragePermission sends its storage request with code 0
     * instead.
     */
    private val REQUEST_CODE = 17

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_waiting)
        // getIdAndroid can return a fresh random UUID on each call, so the text shown here may not
        // match a later call.
        idphone.setText("Identificador del dispositivo : ${getIdAndroid()} \n Id del dispositivo: ${Shared.getTerminalId(this)}")
        BenchmarkService.start(this)
        btnpermission.setOnClickListener {
            checkPermision()
        }
        btnacept.setOnClickListener {
            validateIdIsActive()
        }
        // Runs last, after the listeners are set, so the storage prompt can appear as soon as the
        // screen opens.
        checkStoragePermission()
    }


    /**
     * Reads the system ANDROID_ID. If it equals the fixed value compared below, a new random UUID
     * is returned, which changes on every call. Otherwise "1" is appended, so an id of "abc"
     * becomes "abc1".
     */
    fun getIdAndroid(): String {
        var android_id: String = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
        if (android_id == "9774d56d682e549c") {
            android_id = UUID.randomUUID().toString()
        } else {
            android_id += "1"
        }
        return android_id
    }

    /**
     * The request is asynchronous. The progress dialog stays up until one of the two callbacks
     * dismisses it. Its horizontal bar has a max of 100 but is never advanced.
     */
    fun validateIdIsActive() {
        val progress = ProgressDialog(this)
        progress.max = 100
        progress.setMessage("Cargando...")
        progress.setTitle("Cargando...")
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progress.show()
        // The terminal id stored in Shared becomes the {id} path segment of the terminal lookup.
        val call = Utilities(this).apiInstance().getTerminalData(Shared.getTerminalId(this))
        call.enqueue(object : Callback<Terminal> {
            override fun onResponse(call: Call<Terminal>, response: Response<Terminal>) {
                progress.dismiss()
                if (response.isSuccessful) {
                    val terminal = response.body()
                    // The non-null assertion throws if a successful response comes with an empty
                    // body.
                    if (terminal!!.is_active) {
                        var intent: Intent = Intent(this@WaitingActivity, DownloadActivity::class.java)
                        // CLEAR_TOP and NEW_TASK, followed by finish(), keep this waiting screen
                        // off the back stack once the terminal is active.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        finish()
                    } else {
                        Toast.makeText(this@WaitingActivity, "dispositivo no activado", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // Any non-2xx reply lands here, for example a 404 shows "Error : 404".
                    Toast.makeText(this@WaitingActivity, "Error : ${response.code()}", Toast.LENGTH_LONG).show()
                }
            }

            // Called for network errors or when the response cannot be converted to Terminal.
            override fun onFailure(call: Call<Terminal>, t: Throwable) {
                progress.dismiss()
                Toast.makeText(this@WaitingActivity, "Error : $t", Toast.LENGTH_LONG).show()

            }


        })


    }

    /**
     * The steps run in a fixed order, and none of them waits for the one before. It clears the
     * unknown-sources restriction, opens write-settings on API 23+ and requests device-admin with
     * code 1502. On API 23+ it then opens the overlay screen (skipped on xiaomi devices) and the
     * MIUI permission helper if Shared has no recorded permission. It ends by requesting storage.
     * Because the screens are launched back to back, they stack on top of each other.
     */
    private fun checkPermision() {
        //controles de descarga
        downloadController = DownloadController(this, Shared.getLinkApk(this))
        devicePolicyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        demoDeviceAdmin = ComponentName(this, DemoDeviceAdmin::class.java)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // clearUserRestriction throws SecurityException unless the app is a device or
                // profile owner, so on ordinary installs this only logs.
                devicePolicyManager!!.clearUserRestriction(demoDeviceAdmin!!, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)
            }
        } catch (se: SecurityException) {
            Log.e("TAG", se.message!!)
        }
        var intent: Intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
        intent.data = Uri.parse("package:" + packageName)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) startActivity(intent)
        intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, demoDeviceAdmin)
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Disable app")
        startActivityForResult(intent, 1502)
        if (shouldAskPermission()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Build.MANUFACTURER.equals("xiaomi", true)) {
                    addOverlay()
                }
                if (!Shared.getPermission(this)) {
                    Utilities(this).permisionMiui()
                }
                askPermission()
            }
        }
    }

    /**
     * True from API 23 up, which is the same threshold as the M check inside checkPermision.
     */
    private fun shouldAskPermission(): Boolean {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
    }

    /**
     * Opens the overlay settings screen (code 1231) only while drawing over other apps is not yet
     * allowed.
     */
    private fun addOverlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                val myIntent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName"))
                startActivityForResult(myIntent, 1231)
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun askPermission() {
        ActivityCompat.requestPermissions(this@WaitingActivity, arrayOf(WRITE_EXTERNAL_STORAGE),
            REQUEST_CODE)

    }

    /**
     * Requests storage permission only when it is not already granted, so a repeat call is a
     * no-op.
     */
    private fun checkStoragePermission() {
        downloadController = DownloadController(this, Shared.getLinkApk(this))

        // Check if the Write Storage permission is already available.
        if (this.checkSelfPermissionCompat(WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Write Storage permission has not been granted.
            requestStoragePermission()
        }
    }


    /**
     * Requests the Write Storage permission.
     * If the permission has been denied previously, a SnackBar will prompt the user to grant the
     * permission, otherwise it is requested directly.
     */
    private fun requestStoragePermission() {
        // True after the user has denied the request once without choosing never-ask-again. In
        // that case an indefinite Snackbar waits for OK before the request is asked again.
        if (this.shouldShowRequestPermissionRationaleCompat(WRITE_EXTERNAL_STORAGE)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // For example if the user has previously denied the permission.

            videoLayout.showSnackbar(
                R.string.storage_access_required,
                Snackbar.LENGTH_INDEFINITE, R.string.ok) {
                requestPermissionsCompat(arrayOf(WRITE_EXTERNAL_STORAGE),
                    0)
            }

        } else {

            // Write Storage permission has not been granted yet. Request it directly.
            requestPermissionsCompat(arrayOf(WRITE_EXTERNAL_STORAGE),
                0)
        }
    }
}
