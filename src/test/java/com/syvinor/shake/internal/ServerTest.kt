package com.syvinor.shake.internal

import android.app.Application
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.ShakeServer

/** Tests against the server stand-in: the SDK points at a fresh one for each test. */
abstract class ServerTest {

    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val server = ShakeServer("client-1", "secret-1")

    @Before
    fun pointAtServer() {
        ShakeSession.setServerUrl(server.url)
        ShakeSession.setSocketUrl(server.socketUrl)
        ShakeSession.setAppId("client-1")
        ShakeSession.setClientSecret("secret-1")
    }

    @After
    fun closeServer() {
        server.close()
        ShakeSession.setServerUrl(null)
        ShakeSession.setSocketUrl(null)
        ShakeSession.setAccessToken(null)
        ShakeSession.setIsShakeVisible(false)
        ShakeSession.setConfiguration(ConfigStore())
    }

}

/** Runs the main looper's work until the condition holds, failing after timeoutMillis. */
fun idleUntil(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}
