package com.galtarex.video.clarooh

import android.content.Intent
import android.os.Looper

import com.galtarex.video.clarooh.utilities.Shared

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: App get() = RuntimeEnvironment.getApplication() as App

/** A local server that the app's own URL setting points at. */
fun localServer(): MockWebServer {
    passedOver.clear()
    val server = MockWebServer()
    server.start()
    Shared.setUrl(app, server.url("/").toString())
    return server
}

fun json(body: String, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

/** Plays the main thread until the condition holds (Retrofit replies arrive there), for 10 s at most. */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not reached" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The next activity the app asked the system to start, waiting for it. */
fun nextActivity(): Intent {
    var intent: Intent? = null
    idleUntil { intent = shadowOf(app).nextStartedActivity; intent != null }
    return intent!!
}

fun MockWebServer.take(): RecordedRequest = takeRequest(10, java.util.concurrent.TimeUnit.SECONDS)!!

/** Answers each request with the body of the first route its path starts with, else 404. */
fun MockWebServer.answer(vararg routes: Pair<String, String>) {
    dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse =
            routes.firstOrNull { request.path!!.startsWith(it.first) }?.let { json(it.second) }
                ?: MockResponse().setResponseCode(404)
    }
}

private val passedOver = mutableListOf<RecordedRequest>()

/** The first request whose request line starts so ("POST /path"), waiting for it; others stay for later calls. */
fun MockWebServer.request(line: String): RecordedRequest {
    passedOver.firstOrNull { it.requestLine.startsWith(line) }?.let { passedOver.remove(it); return it }
    while (true) {
        val request = take()
        if (request.requestLine.startsWith(line)) return request
        passedOver.add(request)
    }
}

/** Plays the clock for BenchmarkService: fires its scheduled monitoring tick once, now. */
fun com.galtarex.video.clarooh.services.BenchmarkService.tick() {
    val executor = executorMonitor as java.util.concurrent.ScheduledThreadPoolExecutor
    val task = executor.queue.peek()!!
    executor.remove(task)
    task.run()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The device's part: the sticky battery broadcast that the monitoring report reads. */
fun sendBattery(level: Int, temperature: Int, status: Int) {
    app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(android.os.BatteryManager.EXTRA_LEVEL, level)
        .putExtra(android.os.BatteryManager.EXTRA_SCALE, 100)
        .putExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, temperature)
        .putExtra(android.os.BatteryManager.EXTRA_STATUS, status))
}
