package br.com.calravio.app.transcapscanner

import android.os.Looper
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.ApiServer

/** Runs the API stand-in from stubs/, at the base URL the tests give the app, around each test. */
class ApiStandIn : ExternalResource() {
    lateinit var server: ApiServer

    override fun before() {
        server = ApiServer().start()
    }

    override fun after() = server.stop()
}

/** Runs the main looper, where Retrofit hands the app its answers, until the condition holds. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.nanoTime() + 10_000_000_000
    while (!condition()) {
        check(System.nanoTime() < deadline) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}
