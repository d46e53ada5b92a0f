/*
 * Drives BenchmarkService.tick against a local HTTP server and checks what it sends, stores and
 * opens. Setup leaves terminal 5 with a finished download of two videos, a last monitoring time 16
 * minutes back and a charging battery at 45. tickWithReply answers the monitoring POST and
 * terminal PATCH, runs one tick, waits for the log JSON to empty and returns the started
 * activities in order. Other cases cover log pruning and the Utilities date helpers.
 */
package com.galtarex.video.clarooh

import android.os.BatteryManager

import com.galtarex.video.clarooh.activity.DownloadActivity
import com.galtarex.video.clarooh.activity.VideoActivity
import com.galtarex.video.clarooh.services.BenchmarkService
import com.galtarex.video.clarooh.utilities.Shared
import com.galtarex.video.clarooh.utilities.Utilities

import java.text.SimpleDateFormat
import java.util.Date

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BenchmarkServiceTest {

    private val server = localServer()
    /**
     * The baseline that replies are compared with: two videos, ids 1 and 2, both version 1.
     */
    private val stored = """{"contents":[{"id":1,"file":"a.mp4","content_type":"V","version":1},{"id":2,"file":"b.mp4","content_type":"V","version":1}]}"""

    @Before
    fun playing() {
        Shared.setTerminalId(app, 5)
        Shared.setDownloadComplete(app, true)
        Shared.setContentJson(app, stored)
        // Sixteen minutes back, more than the fifteen minutes of TIME_REFRESH.
        Shared.setLastDateMonitor(app, System.currentTimeMillis() - 16 * 60000)
        // Shows up in the report as battery 45, battery_temp 30 and status true.
        sendBattery(45, 305, BatteryManager.BATTERY_STATUS_CHARGING)
        // A successful report clears the logs: tickWithReply waits for that.
        Shared.setJsonLog(app, """{"logSessions":[]}""")
    }

    private val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss-05:00")
    /**
     * The Long literal keeps the product from overflowing: as Int, 25 days of milliseconds would
     * already pass Int.MAX_VALUE.
     */
    private fun daysAgo(days: Int) = format.format(Date(System.currentTimeMillis() - days * 86400000L))

    private fun startedActivities() = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component!!.className }.toList()

    private fun tickWithReply(reply: String): List<String> {
        server.answer("/monitoring/" to reply, "/terminals/5/" to "{}")
        Robolectric.buildService(BenchmarkService::class.java).create().get().tick()
        idleUntil { Shared.getJsonLog(app) == "" }
        return startedActivities()
    }

    @Test
    fun tickReportsStoresANewerApkOpensVideoAndSendsTheToken() {
        val ended = daysAgo(1)
        Shared.setJsonLog(app, """{"logSessions":[{"start_time":"a","end_time":"$ended"},{"start_time":"b","end_time":"$ended"}]}""")
        // Two minutes back, the MAIN_REPEAT_MS span; the last assertion expects VideoActivity to
        // be reopened.
        Shared.setLastDate(app, System.currentTimeMillis() - 2 * 60000)
        // The same two entries as stored, plus an id -1 entry carrying the APK link and a newer
        // version.
        val opened = tickWithReply("""[{"id":1,"version":1,"content_type":"V"},{"id":2,"version":1,"content_type":"V"},
            {"id":-1,"apk_url":"http://127.0.0.1:1/app.apk","apk_version":"version 2.5.0"}]""")

        val report = server.request("POST /monitoring/").body.readUtf8()
        // Only the prefix up to the second session is checked, in the field order written.
        assertTrue(report, report.startsWith("""{"terminal":5,"status":true,"battery":45,"apk_version":"2.4.6","battery_temp":30,"logs":[{"start_time":"a","end_time":"$ended"},{"start_time":"b""""))
        assertEquals("""{"token":"${Shared.getTokenFcm(app)}"}""", server.request("PATCH /terminals/5/").body.readUtf8())
        // The newer version sets the flag and link that VideoActivity.onResume reads to start the
        // download.
        assertTrue(Shared.isNewVersion(app))
        assertEquals("http://127.0.0.1:1/app.apk", Shared.getLinkApk(app))
        // Same contents, same versions: only the reopened video.
        assertEquals(listOf(VideoActivity::class.java.name), opened)
    }

    @Test
    fun changedContentCountOrVersionOpensDownload() {
        // Same version as the reported 2.4.6, so no update is flagged.
        val apk = """{"id":-1,"apk_url":"x","apk_version":"version 2.4.6"}"""
        // One entry instead of the two stored: the count change opens only DownloadActivity.
        assertEquals(listOf(DownloadActivity::class.java.name), tickWithReply("""[{"id":1,"version":1,"content_type":"V"},$apk]"""))
        assertFalse(Shared.getDownloadComplete(app) || Shared.isNewVersion(app))

        Shared.setDownloadComplete(app, true)
        Shared.setContentJson(app, stored)
        Shared.setLastDateMonitor(app, System.currentTimeMillis() - 16 * 60000)
        Shared.setJsonLog(app, """{"logSessions":[]}""")
        // Same count, but id 2 is now version 2 against the stored 1.
        assertEquals(listOf(DownloadActivity::class.java.name), tickWithReply("""[{"id":1,"version":1,"content_type":"V"},{"id":2,"version":2,"content_type":"V"},$apk]"""))
    }

    @Test
    fun replyWithoutApkEntryAndPriceNotFirstMatchesTheStoredPlayOrder() {
        Shared.setContentJson(app, """{"contents":[{"id":2,"file":"p.png","content_type":"IP","version":1},{"id":1,"file":"a.mp4","content_type":"V","version":1}]}""")
        // Same ids and versions in another order and no id -1 entry: nothing is opened.
        assertEquals(emptyList<String>(), tickWithReply("""[{"id":1,"version":1,"content_type":"V"},{"id":2,"version":1,"content_type":"IP"}]"""))
    }

    @Test
    fun notWaitingTickOpensDownloadOnceTheTerminalIsActive() {
        Shared.setWaiting(app, false)
        server.answer("/terminals/5" to """{"id":5,"is_active":true}""")
        Robolectric.buildService(BenchmarkService::class.java).create().get().tick()
        assertEquals(DownloadActivity::class.java.name, nextActivity().component!!.className)
    }

    @Test
    fun logsKeepSessionsEndedWithinFifteenDaysAndCloseOpenOnes() {
        val ended = daysAgo(2)
        // Sessions a ended 20 days back, b 2 days back, c still open.
        Shared.setJsonLog(app, """{"logSessions":[{"start_time":"a","end_time":"${daysAgo(20)}"},
            {"start_time":"b","end_time":"$ended"},{"start_time":"c"}]}""")
        val service = Robolectric.buildService(BenchmarkService::class.java).create().get()

        val logs = service.getLogs()
        // a is dropped; b is kept and c gets an end time.
        assertEquals(2, logs.size)
        assertEquals(ended, logs[0].end_time)
        assertTrue(logs[1].end_time.isNotEmpty())
        val kept = Shared.getJsonLog(app)!!
        assertTrue(kept, !kept.contains("\"a\"") && kept.contains("\"b\"") && kept.contains("\"c\""))
    }

    @Test
    fun dayAndMinuteDifferences() {
        val utilities = Utilities(app)
        // The two times are 71 hours apart yet count as 3 days, so the count is not of whole
        // 24-hour spans.
        assertEquals(3, utilities.getCountOfDays("2026-01-01T10:00:00-05:00", "2026-01-04T09:00:00-05:00"))
        val future = SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss-05:00").format(Date(System.currentTimeMillis() + 5 * 86400000L))
        val today = SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss-05:00").format(Date())
        // A start five days after the end gives 0, not a negative count.
        assertEquals(0, utilities.getCountOfDays(future, today))

        val start = Date(0)
        // 1 day, 2 hours, 5 minutes and 30 seconds gives 5, the minutes part alone, not the 1565
        // total minutes.
        assertEquals(5, utilities.printDifference(start, Date(((24 * 60 + 2 * 60 + 5) * 60 + 30) * 1000L)))
    }
}
