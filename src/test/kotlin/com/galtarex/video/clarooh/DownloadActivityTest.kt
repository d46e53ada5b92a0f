/*
 * Runs DownloadActivity against a dispatcher serving a three-entry list (video, IP image, video)
 * and one-letter file bodies, with an optional hook per media request. The cases check file names
 * and order, removal of an old file, repeated requests after a refused download or failed write,
 * and the retry button after a failed list fetch.
 */
package com.galtarex.video.clarooh

import android.view.View

import com.galtarex.video.clarooh.activity.DownloadActivity
import com.galtarex.video.clarooh.activity.VideoActivity
import com.galtarex.video.clarooh.models.ContentList
import com.galtarex.video.clarooh.utilities.Shared
import com.google.gson.Gson

import java.io.File

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadActivityTest {

    private val server = localServer()

    private fun contents() = """[
        {"id":1,"file":"${server.url("/media/a.mp4")}","content_type":"V","version":1},
        {"id":2,"file":"${server.url("/media/p.jpeg")}","content_type":"IP","version":1},
        {"id":3,"file":"${server.url("/media/b.mp4")}","content_type":"V","version":1}]"""

    /** Serves the contents and each file's letter ("/media/a.mp4" gives "A"), first calling media(path, count of its requests). */
    private fun serve(media: (String, Int) -> MockResponse? = { _, _ -> null }) {
        // Per-path request counts, so a hook can fail only the first request for a file.
        val counts = HashMap<String, Int>()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                if (path.startsWith("/contents/?terminal=5")) return json(contents())
                // merge stores 1 on a path's first request and adds 1 on each later one.
                val count = counts.merge(path, 1, Int::plus)!!
                // /media/ is seven characters, so index 7 is the file name's first letter.
                return media(path, count) ?: json(path.substring(7, 8).uppercase())
            }
        }
    }

    @Test
    fun downloadsEveryFileInOrderUnderTheRunsSuffixAndPlays() {
        // A file carrying an earlier run's suffix, which must be gone at the end.
        val old = File(app.filesDir, "mediacontent0_OLD1234567.mp4")
        old.writeText("old")
        var oldKeptUntilTheLastFile = false
        Shared.setTerminalId(app, 5)
        // Records, when the last file is requested, whether the old file still exists.
        serve { path, _ -> if (path == "/media/b.mp4") oldKeptUntilTheLastFile = old.exists(); null }
        Robolectric.buildActivity(DownloadActivity::class.java).setup()

        assertEquals(VideoActivity::class.java.name, nextActivity().component!!.className)
        assertTrue(oldKeptUntilTheLastFile)
        // The first "IP" entry goes first.
        val stored = Gson().fromJson(Shared.getContentJson(app), ContentList::class.java).contents
        // The videos keep their relative order, 1 then 3.
        assertEquals(listOf(2, 1, 3), stored.map { it.id })
        val suffix = Shared.getRandomId(app)!!
        // Underscore, three capitals, seven digits.
        assertTrue(suffix, suffix.matches(Regex("_[A-Z]{3}[0-9]{7}")))
        // Exactly three files: the image at index 0 named price, the videos named by their indexes
        // 1 and 2, and the old file removed.
        assertEquals(setOf("price$suffix.jpeg", "mediacontent1$suffix.mp4", "mediacontent2$suffix.mp4"), app.filesDir.list()!!.toSet())
        // Index 2 holds entry 3, served from b.mp4.
        assertEquals("B", File(app.filesDir, "mediacontent2$suffix.mp4").readText())
        assertFalse(Shared.getNewUser(app))
        assertTrue(Shared.isWaiting(app) && Shared.getDownloadComplete(app))
    }

    @Test
    fun refusedDownloadOrFailedWriteGetsTheSameFileAgain() {
        Shared.setTerminalId(app, 5)
        val files = app.filesDir
        val aside = File(files.parentFile, "aside")
        // a.mp4 fails once with status 500; for b.mp4 the files folder is swapped for a plain file
        // during the first answer and restored on the second.
        serve { path, count ->
            when {
                path == "/media/a.mp4" && count == 1 -> json("", 500)
                // The folder is a plain file while the first answer for b is written.
                path == "/media/b.mp4" && count == 1 -> { files.renameTo(aside); files.writeText("x"); null }
                path == "/media/b.mp4" -> { files.delete(); aside.renameTo(files); null }
                else -> null
            }
        }
        Robolectric.buildActivity(DownloadActivity::class.java).setup()

        assertEquals(VideoActivity::class.java.name, nextActivity().component!!.className)
        val suffix = Shared.getRandomId(app)!!
        // Both files end with the right body, so each failure was followed by another request for
        // the same file.
        assertEquals("A", File(files, "mediacontent1$suffix.mp4").readText())
        assertEquals("B", File(files, "mediacontent2$suffix.mp4").readText())
    }

    @Test
    fun failedContentFetchShowsRetryWhichFetchesAgain() {
        // The first request is cut off, so the list fetch fails.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        val activity = Robolectric.buildActivity(DownloadActivity::class.java).setup().get()
        val retry = activity.findViewById<View>(R.id.btnretry)
        idleUntil { retry.visibility == View.VISIBLE }
        assertEquals("Error al obtener la data", ShadowToast.getTextOfLatestToast())

        // From here every list and media request succeeds, each file body being X.
        server.answer("/contents/" to contents(), "/media/" to "X")
        retry.performClick()
        // The click hides the button again.
        assertEquals(View.GONE, retry.visibility)
        assertEquals(VideoActivity::class.java.name, nextActivity().component!!.className)
    }
}
