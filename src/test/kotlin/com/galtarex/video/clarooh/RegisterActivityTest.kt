/*
 * Drives RegisterActivity under Robolectric against a local MockWebServer that the app's URL
 * setting points at. Each test builds the activity and lets the main looper run until Retrofit
 * replies have been handled. It then checks the next started activity, toasts, view visibility,
 * the values kept in Shared and the requests the server recorded. form() answers every list route
 * and waits until all five spinners have adapters; tests that need other replies replace the
 * dispatcher after it returns.
 */
package com.galtarex.video.clarooh

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner

import com.galtarex.video.clarooh.activity.RegisterActivity
import com.galtarex.video.clarooh.activity.WaitingActivity
import com.galtarex.video.clarooh.models.ContentList
import com.galtarex.video.clarooh.utilities.Shared
import com.google.gson.Gson

import java.time.Duration

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {

    /**
     * A new server comes with each test instance, and localServer also clears the requests that
     * request() held back and repoints the app's URL, so no test sees another test's traffic.
     */
    private val server = localServer()

    @Before
    fun deviceId() {
        // The terminal lookup query is built from this value: the expected path is a1b2c3 followed
        // by 1.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
    }

    private fun form(): RegisterActivity {
        // Routes match by path prefix in the order listed, so any lookup gets an empty list and
        // the form stays. Store and model routes answer only city 10 and brand 20, so requests for
        // any other id get 404.
        server.answer(
            "/terminals/?mac=" to "[]",
            "/cities" to """[{"id":10,"name":"Lima"},{"id":11,"name":"Cusco"}]""",
            "/stores?city=10" to """[{"id":30,"name":"Centro"}]""",
            "/brands" to """[{"id":20,"name":"Marca"}]""",
            "/models?brand=20" to """[{"id":40,"name":"Modelo"}]""",
            "/channels" to """[{"id":50,"name":"Canal"}]""")
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // The password field exists only once the lookup reply has been handled, so this waits
        // before typing into it.
        idleUntil { activity.findViewById<View>(R.id.etPass) != null }
        activity.findViewById<EditText>(R.id.etPass).setText("9514")
        val spinners = listOf(R.id.citySpinner, R.id.storeSpinner, R.id.brandSpinner, R.id.modelSpinner, R.id.channelSpinner)
        // The store and model lists follow the city and brand chosen first, so all five adapters
        // being set means the chained requests have finished.
        idleUntil { spinners.all { activity.findViewById<Spinner>(it).adapter != null } }
        // A phone has no maker's settings screens for permisionMiui to open; this host records them.
        shadowOf(app).clearNextStartedActivities()
        return activity
    }

    @Test
    fun foundTerminalIsStoredAndWaits() {
        // A non-empty lookup list is enough for the activity to skip the form.
        server.answer("/terminals/?mac=" to """[{"id":5,"store":3,"table":2,"position":4}]""")
        Robolectric.buildActivity(RegisterActivity::class.java).setup()

        assertEquals(WaitingActivity::class.java.name, nextActivity().component!!.className)
        assertEquals("/terminals/?mac=a1b2c31", server.take().path)
        // The first terminal's fields are kept in Shared as id 5, store 3, table 2, position 4.
        assertEquals(listOf(5, 3, 2, 4), listOf(Shared.getTerminalId(app), Shared.getStoreId(app), Shared.getTableId(app), Shared.getPosition(app)))
    }

    @Test
    fun emptyOrRefusedLookupShowsTheForm() {
        // Two passes: an empty list, then no routes at all so every request gets 404. Both must
        // end with the password field shown, or idleUntil fails after 10 s.
        for (routes in listOf(arrayOf("/terminals/?mac=" to "[]"), arrayOf())) {
            server.answer(*routes)
            val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
            idleUntil { activity.findViewById<View>(R.id.etPass) != null }
        }
    }

    @Test
    fun networkFailureToastsAndLooksUpAgainAfterFiveSeconds() {
        // The first connection drops at once, so the lookup fails as a network error; the queued
        // empty list answers the retry.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        server.enqueue(json("[]"))
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Verifica tu conexion a internet" }
        // Advances the looper clock by five seconds so the delayed retry runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        idleUntil { activity.findViewById<View>(R.id.etPass) != null }
        // Discards the failed first request, so the one taken next is the retry.
        server.take()
        assertEquals("/terminals/?mac=a1b2c31", server.take().path)
    }

    @Test
    fun passCodeOpensTheFormAndEachListLoadsWithItsFirstChoice() {
        val activity = form()
        // Replaces the text set by form(); the checks below show that the form is open while this
        // longer code is in the field.
        activity.findViewById<EditText>(R.id.etPass).setText("95149514951")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_content).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_block).visibility)
        // Drains every request recorded so far; containsAll ignores their order and the extra
        // lookup, city and brand requests.
        val paths = (1..server.requestCount).map { server.take().path }
        assertTrue(paths.toString(), paths.containsAll(listOf("/stores?city=10", "/models?brand=20", "/channels")))
    }

    @Test
    fun missingTableOrPositionSendsNothing() {
        val activity = form()
        // The count before the click, so an equal count afterwards shows that the save sent
        // nothing.
        val sent = server.requestCount
        // Only the table is filled and the position is left empty.
        activity.findViewById<EditText>(R.id.table).setText("2")
        activity.findViewById<Button>(R.id.buttonSave).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.mensajeFaltanCampos), ShadowToast.getTextOfLatestToast())
        assertEquals(sent, server.requestCount)
    }

    @Test
    fun fullFormSavesLinksFetchesContentsAndWaits() {
        val activity = form()
        // Replaces form()'s routes. The save returns terminal id 9, which the channel link and the
        // content query must then use.
        server.answer(
            "/terminals/" to """{"id":9,"store":30,"table":2,"position":4}""",
            "/terminals_channel/" to "{}",
            "/contents/?terminal=9" to """[{"id":1,"file":"http://h/a.mp4","content_type":"V","version":1}]""")
        activity.findViewById<EditText>(R.id.table).setText("2")
        activity.findViewById<EditText>(R.id.position).setText("4")
        activity.findViewById<Button>(R.id.buttonSave).performClick()

        assertEquals(WaitingActivity::class.java.name, nextActivity().component!!.className)
        // request() waits for this POST and holds back other requests taken meanwhile, so the two
        // POSTs can arrive in either order.
        val saved = server.request("POST /terminals/ ").body.readUtf8()
        // Store 30 and model 40 are the first entries of the store and model lists.
        assertTrue(saved, saved.contains(""""store":30,"model":40""") && saved.contains(""""table":2,"position":4"""))
        assertTrue(saved, saved.contains(""""token":"${Shared.getTokenFcm(app)}""""))
        // Channel 50 is the first channel, and 9 is the id that the save returned.
        assertEquals("""{"channel":50,"terminal":9}""", server.request("POST /terminals_channel/").body.readUtf8())
        // The contents reply is kept as JSON in Shared and parses back to the same file URL.
        assertEquals("http://h/a.mp4", Gson().fromJson(Shared.getContentJson(app), ContentList::class.java).contents[0].file)
        assertFalse(Shared.getDownloadComplete(app) || Shared.isWaiting(app))
    }

    @Test
    fun refusedSaveShowsTheFailure() {
        val activity = form()
        // A queue dispatcher replaces form()'s routes, so the next reply is the queued 400.
        server.dispatcher = okhttp3.mockwebserver.QueueDispatcher()
        server.enqueue(json("{}", 400))
        activity.findViewById<EditText>(R.id.table).setText("2")
        activity.findViewById<EditText>(R.id.position).setText("4")
        activity.findViewById<Button>(R.id.buttonSave).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.register_terminal_fail) }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading).visibility)
    }
}
