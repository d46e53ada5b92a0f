/*
 * Tests WaitingActivity for a device registered as terminal 5. It covers the ids shown, the
 * BenchmarkService start, and the activation check that opens DownloadActivity only once the
 * server reports the terminal active. It also covers the screens the permissions button opens and
 * the storage permission request with its snackbar rationale. The activation test points the app
 * at a local server and queues one reply before each click.
 */
package com.galtarex.video.clarooh

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.admin.DevicePolicyManager
import android.provider.Settings
import android.widget.TextView

import com.galtarex.video.clarooh.activity.DownloadActivity
import com.galtarex.video.clarooh.activity.WaitingActivity
import com.galtarex.video.clarooh.services.BenchmarkService
import com.galtarex.video.clarooh.utilities.Shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WaitingActivityTest {

    @Before
    fun registeredDevice() {
        // The phone id shown is built from this value: a1b2c3 followed by 1.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        // Used both in the shown text and in the expected GET /terminals/5 request.
        Shared.setTerminalId(app, 5)
    }

    @Test
    fun showsBothIdsStartsTheServiceAndOpensDownloadOnceActive() {
        val server = localServer()
        val activity = Robolectric.buildActivity(WaitingActivity::class.java).setup().get()
        val ids = activity.findViewById<TextView>(R.id.idphone).text.toString()
        assertTrue(ids, ids.contains("a1b2c31") && ids.contains("Id del dispositivo: 5"))
        // The service is already started once setup returns.
        assertEquals(BenchmarkService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        server.enqueue(json("""{"id":5,"is_active":false}"""))
        activity.findViewById<TextView>(R.id.btnacept).performClick()
        // An inactive reply must produce this toast.
        idleUntil { ShadowToast.getTextOfLatestToast() == "dispositivo no activado" }

        shadowOf(app).clearNextStartedActivities() // the storage permission request
        server.enqueue(json("""{"id":5,"is_active":true}"""))
        activity.findViewById<TextView>(R.id.btnacept).performClick()
        // The activity start is awaited first, so take() then finds the GET already recorded.
        assertEquals(DownloadActivity::class.java.name, nextActivity().component!!.className)
        assertEquals("GET /terminals/5 HTTP/1.1", server.take().requestLine)
    }

    @Test
    fun permissionsButtonOpensSettingsAdminAndRequests() {
        val activity = Robolectric.buildActivity(WaitingActivity::class.java).setup().get()
        shadowOf(app).clearNextStartedActivities()
        activity.findViewById<TextView>(R.id.btnpermission).performClick()

        // Drains every intent this activity started from the click.
        val actions = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.action }.toList()
        assertTrue(actions.toString(), actions.containsAll(listOf(Settings.ACTION_MANAGE_WRITE_SETTINGS,
            DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, Settings.ACTION_MANAGE_OVERLAY_PERMISSION)))
        // The same click also requests permissions with request code 17.
        assertEquals(17, shadowOf(activity).lastRequestedPermission.requestCode)
    }

    @Test
    fun storagePermissionIsAskedForWithItsRationaleWhenDue() {
        var activity = Robolectric.buildActivity(WaitingActivity::class.java).setup().get()
        // With no rationale due, setup asks for the storage permission straight away.
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])

        // With a rationale due, a newly built activity shows the storage snackbar.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true)
        activity = Robolectric.buildActivity(WaitingActivity::class.java).setup().get()
        val snackbarText = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(app.getString(R.string.storage_access_required), snackbarText.text.toString())
    }
}
