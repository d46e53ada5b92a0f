/*
 * Creates MainActivity with the EXIT extra off or on and checks which activity it starts as the
 * newUser and waiting flags change.
 */
package com.galtarex.video.clarooh

import com.galtarex.video.clarooh.activity.CloseAtivity
import com.galtarex.video.clarooh.activity.MainActivity
import com.galtarex.video.clarooh.activity.RegisterActivity
import com.galtarex.video.clarooh.activity.VideoActivity
import com.galtarex.video.clarooh.activity.WaitingActivity
import com.galtarex.video.clarooh.utilities.Shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    /**
     * Returns the class name of the first activity MainActivity starts.
     */
    private fun launchedFrom(extra: Boolean = false): String {
        val intent = android.content.Intent(app, MainActivity::class.java).putExtra("EXIT", extra)
        Robolectric.buildActivity(MainActivity::class.java, intent).create()
        return nextActivity().component!!.className
    }

    @Test
    fun launcherRoutesEachUserToItsScreen() {
        assertTrue(app is App)
        // Fresh settings route to RegisterActivity.
        assertEquals(RegisterActivity::class.java.name, launchedFrom())

        Shared.setNewUser(app, false)
        Shared.setWaiting(app, false)
        // Not new and not waiting goes to WaitingActivity.
        assertEquals(WaitingActivity::class.java.name, launchedFrom())

        Shared.setWaiting(app, true)
        // Waiting goes to VideoActivity.
        assertEquals(VideoActivity::class.java.name, launchedFrom())

        // EXIT true goes to CloseAtivity whatever the flags, and CloseAtivity is already finishing
        // once created.
        assertEquals(CloseAtivity::class.java.name, launchedFrom(extra = true))
        assertTrue(Robolectric.buildActivity(CloseAtivity::class.java).create().get().isFinishing)
    }
}
