package com.galtarex.video.clarooh

import android.view.View

import com.galtarex.video.clarooh.activity.DownloadActivity
import com.galtarex.video.clarooh.activity.VideoActivity
import com.galtarex.video.clarooh.models.ContentList
import com.galtarex.video.clarooh.utilities.Shared
import com.google.gson.Gson

import java.io.File

import okhttp3.mockwebserver.MockResponse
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

    @Test
    fun downloadsEveryFileInOrderUnderTheRunsSuffixAndPlays() {
        File(app.filesDir, "mediacontent0_OLD1234567.mp4").writeText("old")
        Shared.setTerminalId(app, 5)
        server.answer("/contents/?terminal=5" to contents(), "/media/a" to "A", "/media/p" to "P", "/media/b" to "B")
        Robolectric.buildActivity(DownloadActivity::class.java).setup()

        assertEquals(VideoActivity::class.java.name, nextActivity().component!!.className)
        // The first "IP" entry goes first, and stands there twice.
        val stored = Gson().fromJson(Shared.getContentJson(app), ContentList::class.java).contents
        assertEquals(listOf(2, 2, 1, 3), stored.map { it.id })
        val suffix = Shared.getRandomId(app)!!
        assertTrue(suffix, suffix.matches(Regex("_[A-Z]{3}[0-9]{7}")))
        assertEquals(setOf("price$suffix.jpeg", "mediacontent2$suffix.mp4", "mediacontent3$suffix.mp4"), app.filesDir.list()!!.toSet())
        assertEquals("B", File(app.filesDir, "mediacontent3$suffix.mp4").readText())
        assertFalse(Shared.getNewUser(app))
        assertTrue(Shared.isWaiting(app) && Shared.getDownloadComplete(app))
    }

    @Test
    fun failedContentFetchShowsRetryWhichFetchesAgain() {
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        val activity = Robolectric.buildActivity(DownloadActivity::class.java).setup().get()
        val retry = activity.findViewById<View>(R.id.btnretry)
        idleUntil { retry.visibility == View.VISIBLE }
        assertEquals("Error al obtener la data", ShadowToast.getTextOfLatestToast())

        server.answer("/contents/" to contents(), "/media/" to "X")
        retry.performClick()
        assertEquals(View.GONE, retry.visibility)
        assertEquals(VideoActivity::class.java.name, nextActivity().component!!.className)
    }
}
