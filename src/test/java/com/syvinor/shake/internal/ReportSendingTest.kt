/*
 * Tests how reports travel from the SDK to a ShakeServer started for each test. The cases are
 * submitting the new-ticket form, the headers and token handling of the API, a report kept pending
 * while the server is unreachable and sent at the next Shake.start, and crash reports sent once to
 * their own route. Pending reports are read from the report manager, and most tests wait until
 * that list is empty and the server holds the ticket. All settings go through ShakeSession, which
 * ServerTest points at the server before each test and resets afterwards.
 */
package com.syvinor.shake.internal

import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.LinearLayout
import com.common.MainActivity
import com.syvinor.shake.R
import com.syvinor.shake.Shake
import com.syvinor.shake.internal.domain.models.AppRegister
import com.syvinor.shake.internal.utils.PreferenceUtils
import com.syvinor.shake.report.ReportType
import com.syvinor.shake.ui.ShakeActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.ShakeServer

@RunWith(RobolectricTestRunner::class)
class ReportSendingTest : ServerTest() {

    /**
     * The reports the manager still holds; this list empties once a report has been sent.
     */
    private fun pendingReports() = ServiceLocator.provideReportManager().getPendingReports()

    @Test
    fun submittedTicketReachesTheServerWithItsFieldsTagsAndFilesAndShakeCloses() {
        // Tags are set before the report is built, because a built report keeps its own copy (see
        // SdkCoreTest).
        ShakeSession.getConfiguration().tags = listOf("beta")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val controller = ServiceLocator.provideShakeController()
        controller.grabScreenshot(main)
        // Two screenshots of the host activity; the assertions below expect one to be sent as
        // screenshotUrl and the other under fileUrls, for two uploaded files in total.
        controller.grabScreenshot(main)
        // Screen code 1 opens the new-ticket form.
        val shake = Robolectric.buildActivity(ShakeActivity::class.java, Intent().putExtra("shakeScreen", 1)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The first field of the form is the title and the second is the email, which is the order
        // the custom fields are expected in.
        val form = shake.findViewById<LinearLayout>(R.id.shake_sdk_form_items)
        (form.getChildAt(0) as EditText).setText("Checkout does nothing")
        (form.getChildAt(1) as EditText).setText("ann@example.com")
        shake.findViewById<android.view.View>(R.id.shake_sdk_submit).performClick()
        // The screen closes at once on submit; the upload continues in the background.
        assertTrue(shake.isFinishing)

        // Waits both for the server to hold the ticket and for the local pending list to be empty.
        idleUntil { server.tickets.isNotEmpty() && pendingReports().isEmpty() }
        val ticket = server.tickets.single()
        assertEquals("Checkout does nothing", ticket.title)
        // Pairs the type and value of each custom field, keeping their order.
        val fields = ticket.report.getAsJsonArray("customFields").map { it.asJsonObject["type"].asString to it.asJsonObject["value"].asString }
        assertEquals(listOf("title" to "Checkout does nothing", "email" to "ann@example.com"), fields)
        assertEquals("beta", ticket.report.getAsJsonArray("tags").single().asString)
        val screenshot = ticket.report["screenshotUrl"].asString
        val file = ticket.report.getAsJsonObject("fileUrls").entrySet().single().value.asString
        assertEquals(2, server.files.size)
        // Every stored file name must be the tail of one of the two URLs in the report.
        assertTrue(server.files.keys.all { screenshot.endsWith(it) || file.endsWith(it) })
    }

    @Test
    fun everyRequestCarriesTheSdkHeaders() {
        runBlocking { ServiceLocator.provideShakeApi().registerApp(AppRegister("client-1", "Android", "16.2.4")) }
        // Three requests: the tokenless attempt, the token request and the retry, as the next test
        // spells out.
        assertEquals(3, server.requests.size)
        for (request in server.requests) {
            assertEquals("16.2.4", request.headers["x-shake-version"])
            assertEquals("client-1", request.headers["x-app-id"])
            // The device header must equal the app_uuid value stored in preferences.
            assertEquals(PreferenceUtils.getString(app, "app_uuid"), request.headers["x-device-id"])
        }
    }

    @Test
    fun a401FetchesATokenAndRetriesOnceAndASecond401IsReturned() {
        val api = ServiceLocator.provideShakeApi()
        val first = runBlocking { api.registerApp(AppRegister("client-1", "Android", "16.2.4")) }
        assertEquals(200, first.code())
        // The first call has no token; a 401 response leads to a token request and one retry,
        // which succeeds.
        assertEquals(listOf("/api/1.0/issue_tracking/apps", "/auth/oauth2/token", "/api/1.0/issue_tracking/apps"), server.requests.map { it.path })
        assertEquals("Bearer null", server.requests[0].headers["authorization"])

        server.requests.clear()
        server.expireTokens()
        // Expiring the tokens forces a new token request, and the wrong secret makes that request
        // fail.
        ShakeSession.setClientSecret("wrong")
        val refused = runBlocking { api.registerApp(AppRegister("client-1", "Android", "16.2.4")) }
        assertEquals(401, refused.code())
        // Still three requests: there is no second retry, and the 401 is returned to the caller.
        assertEquals(3, server.requests.size)
    }

    @Test
    fun aReportThatFailsStaysPendingAndGoesAtTheNextStart() {
        // The server is closed before the submit, so the send fails and the report stays pending.
        server.close()
        val report = ServiceLocator.provideShakeReportBuilder().setReportType(ReportType.MANUAL).buildReport()
        ServiceLocator.provideReportManager().submit(report, null)
        // A fixed wait for the failed attempt to finish before the pending list is read.
        Thread.sleep(500)
        assertEquals(listOf(report.id), pendingReports().map { it.id })

        // A second server with the same credentials; use closes it when the block ends.
        ShakeServer("client-1", "secret-1").use { next ->
            ShakeSession.setServerUrl(next.url)
            // Starting the SDK again sends the reports that are still pending.
            Shake.start(app)
            idleUntil { pendingReports().isEmpty() }
            // The ticket carries the id of the same report, so the stored report was sent again
            // rather than rebuilt.
            assertEquals(report.id, next.tickets.single().report["id"].asString)
        }
    }

    @Test
    fun theCrashReportGoesToTheCrashRouteOnce() {
        // An exception left uncaught on a separate thread; join makes sure that thread has died
        // before Shake.start runs.
        val crashing = Thread { throw IllegalStateException("boom") }
        crashing.start()
        crashing.join()
        Shake.start(app)
        idleUntil { server.tickets.isNotEmpty() && pendingReports().isEmpty() }
        // A second start must not send the crash report again.
        Shake.start(app)
        Thread.sleep(500)
        // Counts only requests to the crash route that carry a token, so the tokenless first
        // attempt is not counted.
        assertEquals(1, server.requests.count { it.path.startsWith("/api/1.0/crash_reporting/") && it.headers["authorization"] != "Bearer null" })
        assertTrue(server.tickets.single().crash)
    }
}
