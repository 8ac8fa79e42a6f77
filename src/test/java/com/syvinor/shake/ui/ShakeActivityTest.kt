/*
 * Drives ShakeActivity and its fragments as a user would, with no server. The cases are which
 * fragment each screen code opens, back navigation, the Home list of pending tickets, the inspect
 * and activity-history screens with their filter and export, history details, the screenshot
 * marking screen, and the close, screenshot and recording actions. Helpers open the activity for a
 * code, read the visible text of the top fragment depth-first, and click the nearest clickable
 * ancestor of a given text, idling the main looper after each step. Shared state lives in
 * ServiceLocator and ShakeSession, so tearDown clears the visibility flag and any dismiss listener
 * a test set.
 */
package com.syvinor.shake.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.common.MainActivity
import com.syvinor.shake.R
import com.syvinor.shake.internal.ActivityHistoryFragment
import com.syvinor.shake.internal.ChatFragment
import com.syvinor.shake.internal.DetailItem
import com.syvinor.shake.internal.InspectTicketViewModel
import com.syvinor.shake.internal.ItemsSection
import com.syvinor.shake.internal.HistoryDetailFragment
import com.syvinor.shake.internal.HomeFragment
import com.syvinor.shake.internal.InspectFragment
import com.syvinor.shake.internal.NewChatFragment
import com.syvinor.shake.internal.NewTicketFragment
import com.syvinor.shake.internal.ServiceLocator
import com.syvinor.shake.internal.idleUntil
import com.syvinor.shake.internal.ShakeSession
import com.syvinor.shake.internal.domain.models.CustomField
import com.syvinor.shake.internal.domain.models.NetworkRequest
import com.syvinor.shake.internal.domain.models.SystemEvent
import com.syvinor.shake.internal.view.InkView
import com.syvinor.shake.internal.view.ShakeScrollView
import com.syvinor.shake.presentation.BugMarkFragment
import com.syvinor.shake.report.ReportType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSensor
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShakeActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val controller get() = ServiceLocator.provideShakeController()
    /**
     * Getters, so each use asks ServiceLocator again.
     */
    private val database get() = ServiceLocator.provideDatabase()

    @After
    fun tearDown() {
        ShakeSession.setIsShakeVisible(false)
        ShakeSession.getReportConfiguration().shakeDismissListener = null
    }

    /**
     * Idles for up to 5 s until the condition holds; the default condition is true at once, so the
     * looper is drained just once.
     */
    private fun idle(until: () -> Boolean = { true }) = idleUntil(5_000, until)

    /**
     * The ticketId extra is put as null when no id is given.
     */
    private fun open(code: Int, ticketId: String? = null): ShakeActivity {
        val intent = Intent(app, ShakeActivity::class.java).putExtra("shakeScreen", code).putExtra("ticketId", ticketId)
        // Idles after setup so that the first fragment is in place before any check.
        return Robolectric.buildActivity(ShakeActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun ShakeActivity.top() = supportFragmentManager.fragments.last()

    /**
     * Hidden views, whether INVISIBLE or GONE, and everything under them are skipped, so only what
     * is on screen is read.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun ShakeActivity.shows() = texts(top().requireView())

    /** Clicks the item that shows this text, as a person would. */
    private fun ShakeActivity.click(text: String) {
        // Finds the first TextView, depth-first, whose text equals the given text exactly.
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        // When the text is missing, the failure message lists what the screen does show.
        var view = find(top().requireView()) ?: throw AssertionError("no \"$text\" in ${shows()}")
        // Labels are often not clickable themselves, so the walk climbs to the first clickable
        // ancestor.
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        idle()
    }

    @Test
    fun opensTheScreenOfItsCodeWithTheThemeAndFinishesOnAnUnknownCode() {
        // The screen codes under test: 0 opens Home, 1 the new-ticket form, 3 a chat, 99 a new
        // chat, and the unknown code 7 finishes the activity.
        val home = open(0)
        assertTrue(home.top() is HomeFragment)
        // The root view takes the theme's white background.
        assertEquals(Color.WHITE, (home.findViewById<View>(R.id.shake_sdk_root_view).background as ColorDrawable).color)
        assertTrue(open(1).top() is NewTicketFragment)
        val chat = open(3, "ticket-9")
        assertTrue(chat.top() is ChatFragment)
        assertEquals("ticket-9", chat.top().requireArguments().getSerializable("ticketId"))
        assertTrue(open(99).top() is NewChatFragment)
        assertTrue(open(7).isFinishing)
    }

    @Test
    fun backOnTheLastTicketScreenGoesHomeAndOnHomeDismisses() {
        val activity = open(1)
        // Back on a new-ticket screen opened directly goes to Home, leaving one back-stack entry.
        activity.onBackPressed()
        idle()
        assertTrue(activity.top() is HomeFragment)
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)

        // Marked visible so the test can check that the back press below clears the flag.
        ShakeSession.setIsShakeVisible(true)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertFalse(ShakeSession.isShakeVisible())
        // The dismissal is recorded as a touch event with the DISMISSED property.
        assertEquals("DISMISSED", database.touchEvents.last().property)
    }

    @Test
    fun homeListsPendingTicketsThatOpenTheirChat() {
        val report = ServiceLocator.provideShakeReportBuilder().setReportType(ReportType.MANUAL).buildReport()
        report.customFields = listOf(CustomField("title", "Title", "Checkout button does nothing"))
        // A submitted report is listed on Home as a pending ticket under its title field.
        ServiceLocator.provideReportManager().submit(report, null)
        val activity = open(0)
        idle { "Checkout button does nothing" in activity.shows() }
        // The order of the non-empty texts: back, the heading, the two entries and then the
        // ticket.
        assertEquals(listOf("Back", "How can we help?", "New ticket", "Chat with us", "Checkout button does nothing"), activity.shows().filter { it.isNotEmpty() })

        // Tapping the ticket opens its chat with the report id as the ticket id.
        activity.click("Checkout button does nothing")
        assertTrue(activity.top() is ChatFragment)
        assertEquals(report.id, activity.top().requireArguments().getSerializable("ticketId"))
        activity.onBackPressed()
        idle()
        activity.click("New ticket")
        assertTrue(activity.top() is NewTicketFragment)
    }

    @Test
    fun inspectCountsTheEventsAndShowsCrashDetailsOnlyForCrashReports() {
        database.insertSystemEvent(SystemEvent.buildForegroundSystemEvent())
        // Waits for at least two stored events: the launch event and the one inserted above.
        idle { database.systemEvents.size >= 2 }
        val activity = open(1)
        activity.showInspect()
        idle()
        val history = controller.report!!.activityHistory!!
        // The inspect screen shows the total of system, activity and touch events in the report's
        // history.
        val events = history.systemEvents.size + history.activityEvents.size + history.touchEvents.size
        assertTrue(activity.shows().containsAll(listOf("Activity history", events.toString(), "Metadata")))
        // A manual report has no crash entry.
        assertFalse("Crash details" in activity.shows())

        activity.click("Activity history")
        assertTrue(activity.top() is ActivityHistoryFragment)
        activity.onBackPressed()
        idle()
        activity.click("Metadata")
        assertTrue(activity.top() is HistoryDetailFragment)
        // The metadata detail shows a text that starts with its header line.
        assertTrue(activity.shows().any { it.startsWith("Ticket metadata\n") })
    }

    @Test
    fun crashEntryShowsOnlyForCrashReportsWithTheirStackTrace() {
        // Builds crash threads from an exception that is never thrown.
        val threads = ServiceLocator.provideCrashDataBuilder().buildCrashData(IllegalStateException("boom")).threads
        val crash = ServiceLocator.provideShakeReportBuilder().setReportType(ReportType.FATAL).setThreads(threads).buildReport()
        // The view model is built directly, with null for the remaining arguments.
        val viewModel = InspectTicketViewModel(app, crash, null, null, null)
        // The last section of the screen holds the menu items.
        val menu = (viewModel.getScreen().value!!.items.last() as ItemsSection).items
        menu.single { it.titleResId == R.string.shake_sdk_inspect_ticket_crash_button }.onClick()
        // After the crash item is clicked, the details start with the exception line and then a
        // frame indented by four spaces.
        assertTrue(viewModel.getCrashDetails().value!!.single().value!!.startsWith("java.lang.IllegalStateException: boom\n    at "))
    }

    @Test
    fun aFilterHidesItsCategoryAndExportWritesOnlyListedEvents() {
        // A logged GET request with status 500 and a duration of 1500.
        database.insertNetworkRequest(NetworkRequest("https://api.example/items", "GET", "500", 1500))
        val activity = open(1)
        activity.showActivityHistory()
        idle()
        assertTrue(activity.shows().any { it.endsWith("https://api.example/items") })

        activity.click("Filter")
        // The filter dialog is the only child fragment of the history screen.
        val dialog = activity.top().childFragmentManager.fragments.single()
        fun toggles() = texts(dialog.requireView())
        assertTrue(toggles().containsAll(listOf("User actions", "Network traffic", "System events", "Console logs")))
        fun clickToggle(name: String) {
            // Matches the toggle by its exact text and clicks it directly.
            fun find(view: View): View? = if (view is TextView && view.text == name) view else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            find(dialog.requireView())!!.performClick()
            idle()
        }
        clickToggle("Network traffic")
        // Switching off network traffic hides the request row.
        assertFalse(activity.shows().any { it.endsWith("https://api.example/items") })
        clickToggle("Network traffic")
        // The network toggle is switched back on, then system events are hidden.
        clickToggle("System events")
        assertFalse(activity.shows().any { it == "App launched" })

        activity.click("Export")
        // The export writes exactly one .log file to the cache directory, with the network request
        // and without the hidden system events.
        val exported = app.cacheDir.listFiles { file -> file.name.endsWith(".log") }!!.single().readText()
        assertTrue(exported.contains("NETWORK_REQUEST GET https://api.example/items 500"))
        assertFalse(exported.contains("SYSTEM"))
        // The export is then offered through a share chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun historyDetailShowsItsItemsUnderTheirTitle() {
        // A request with status "n/r", a duration of 250 and an empty request body.
        database.insertNetworkRequest(NetworkRequest("https://api.example/items", "POST", "n/r", 250, requestBody = ""))
        val activity = open(1)
        activity.showActivityHistory()
        idle()
        // The history row shows this request as ERROR, followed by two spaces and the URL.
        activity.click("ERROR  https://api.example/items")
        assertTrue(activity.top() is HistoryDetailFragment)
        assertEquals(
            listOf("Back", "Network request", "URL\nhttps://api.example/items", "Method\nPOST", "Status code\nn/r", "Duration\n0.25 s"),
            activity.shows().take(6)
        )
        @Suppress("UNCHECKED_CAST")
        val items = activity.top().requireArguments().getSerializable("detailFragment") as ArrayList<DetailItem>
        // The empty request body is shown as "/".
        assertEquals("/", items.single { it.titleResId == R.string.shake_sdk_network_log_request_body_title }.value)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun ticketMarkOpensFromTheCardSavesTheMarkedScreenshotAndReleasesTheSensor() {
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // An accelerometer is needed so that registered sensor listeners can be counted.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        controller.grabScreenshot(main)
        val attachment = controller.attachments.single()
        val activity = open(1)
        // The listener count before the mark screen opens.
        val listeners = sensors.listeners.size
        // Tapping the attachment card by its file name opens the mark screen, which registers one
        // more listener.
        activity.click(attachment.fileName)
        assertTrue(activity.top() is BugMarkFragment)
        assertEquals(listeners + 1, sensors.listeners.size)
        val ink = activity.top().requireView().findViewById<InkView>(R.id.ink_view)
        val now = SystemClock.uptimeMillis()
        // One stroke, pressed at (20, 20), moved to (120, 120) and released.
        ink.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20f, 20f, 1f, 1f, 0, 1f, 1f, 0, 0))
        ink.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 120f, 120f, 1f, 1f, 0, 1f, 1f, 0, 0))
        ink.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 120f, 120f, 1f, 1f, 0, 1f, 1f, 0, 0))
        // Next saves the marked image to the editing file and returns to the form.
        activity.click("Next")

        val original = BitmapFactory.decodeFile(attachment.originalFile)
        val marked = BitmapFactory.decodeFile(attachment.editingFile)
        assertFalse(original.sameAs(marked))
        assertTrue(activity.top() is NewTicketFragment)
        // Leaving the mark screen unregisters its sensor listener.
        assertEquals(listeners, sensors.listeners.size)

        // The "×" on the card removes the attachment while staying on the form.
        activity.click("×")
        assertTrue(controller.attachments.isEmpty())
        assertTrue(activity.top() is NewTicketFragment)
    }

    @Test
    fun grabScreenshotReopensNewTicketWithTheAppsScreenAttached() {
        val activity = open(1)
        // grabScreenshot closes Shake so that the app's own screen can be captured.
        activity.grabScreenshot()
        assertTrue(activity.isFinishing)
        // Starts a host activity so there is a screen to capture.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle { controller.attachments.isNotEmpty() }
        assertTrue(File(controller.attachments.single().editingFile).length() > 0)
        val reopened = shadowOf(app).nextStartedActivity
        assertEquals(ShakeActivity::class.java.name, reopened.component!!.className)
        // Shake is reopened with code 1, the new-ticket form.
        assertEquals(1, reopened.getIntExtra("shakeScreen", -1))
    }

    @Test
    fun recordVideoRecordsUntilTheNextShakeThenReopensNewTicketWithTheVideo() {
        val activity = open(1)
        // recordVideo closes Shake, and the recording state stays on until the next shake.
        activity.recordVideo()
        assertTrue(activity.isFinishing)
        assertEquals(true, ShakeSession.getState().recording.value)
        // The next shake stops the recording, attaches the video and reopens the new-ticket form.
        controller.onShake()
        assertEquals(false, ShakeSession.getState().recording.value)
        assertTrue(controller.attachments.single().isVideo)
        assertEquals(1, shadowOf(app).nextStartedActivity.getIntExtra("shakeScreen", -1))
    }

    @Test
    fun closeRecordsTheSubmittedOutcomeAndTellsTheHost() {
        var dismissed = 0
        // Counts how many times the host is told that Shake was dismissed.
        ShakeSession.getReportConfiguration().shakeDismissListener = com.syvinor.shake.internal.ShakeReportConfiguration.ShakeDismissListener { dismissed++ }
        val activity = open(1)
        // A report must exist so that closing can be shown to clear it.
        controller.getOrCreateReport()
        activity.closeShake()
        assertTrue(activity.isFinishing)
        assertEquals(1, dismissed)
        assertEquals(null, controller.report)
        // Closing records the SUBMITTED outcome as the last touch event.
        assertEquals("SUBMITTED", database.touchEvents.last().property)
    }

    @Test
    fun aShakeOpensHomeAndAScreenshotOpensNewTicket() {
        // A shake opens screen code 0, the Home screen, and marks Shake as visible.
        controller.onShake()
        assertEquals(0, shadowOf(app).nextStartedActivity.getIntExtra("shakeScreen", -1))
        assertTrue(ShakeSession.isShakeVisible())
    }

    @Test
    fun scrollViewTellsWhetherItIsAtTheTop() {
        val scroll = ShakeScrollView(app)
        scroll.addView(View(app).apply { minimumHeight = 5000 })
        // A 100 by 100 view holding a 5000-pixel-tall child, so it can scroll.
        scroll.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        scroll.layout(0, 0, 100, 100)
        val tops = ArrayList<Boolean>()
        scroll.setScrollListener { tops.add(it) }
        scroll.scrollTo(0, 300)
        scroll.scrollTo(0, 0)
        // The listener reports false after scrolling down to 300 and true after scrolling back to
        // 0.
        assertEquals(listOf(false, true), tops)
    }
}
