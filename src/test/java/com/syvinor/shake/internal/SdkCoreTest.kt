/*
 * Tests the core of the SDK without a server. The cases are how a report is built (device fields,
 * a copy of the tags, the user and the history), how a crash is saved and turned into a pending
 * report at the next start, shake detection from accelerometer samples, screenshot detection
 * through the media store, the black box memory window, system-event tracking, user mapping and
 * window view lookup. FakeMediaStore answers image queries with one row whose path each test sets,
 * and screenshotTaken signals a content change for that row. Sensor samples are fed through
 * Robolectric's SensorManager shadow at 20 ms steps. tearDown resets ShakeSession because its
 * state outlives each test.
 */
package com.syvinor.shake.internal

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.MediaStore
import org.robolectric.RuntimeEnvironment
import com.common.Answer
import com.common.MainActivity
import com.syvinor.shake.Shake
import com.syvinor.shake.internal.data.db.models.DbUser
import com.syvinor.shake.internal.domain.models.MemoryUsage
import com.syvinor.shake.internal.domain.models.User
import com.syvinor.shake.internal.utils.StorageUtils
import com.syvinor.shake.report.ReportType
import io.flutter.plugin.common.MethodCall
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The media store of the device: one newest image, at `path`. */
class FakeMediaStore : ContentProvider() {
    /**
     * Answers every query with one row that holds only the requested columns, in the requested
     * order; the display name is the last part of path and the id and date are fixed.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply {
            val row = mapOf(MediaStore.Images.Media._ID to 42L, MediaStore.Images.Media.DATA to path,
                MediaStore.Images.Media.DISPLAY_NAME to path.substringAfterLast('/'), MediaStore.Images.Media.DATE_ADDED to 1L)
            // A requested column that is not in the map gets a null value.
            addRow(projection!!.map { row[it] })
        }

    /**
     * Returning true marks the provider as created and ready to answer queries.
     */
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Shared by all queries; screenshotTaken sets it before each change is signalled.
         */
        var path = ""
    }
}

@RunWith(RobolectricTestRunner::class)
class SdkCoreTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Getters rather than stored values, so each use asks ServiceLocator again after Shake.start.
     */
    private val database get() = ServiceLocator.provideDatabase()
    private val controller get() = ServiceLocator.provideShakeController()

    @After
    fun tearDown() {
        // Restores the default configuration and visibility so that one test's settings do not
        // leak into the next.
        ShakeSession.setConfiguration(ConfigStore())
        ShakeSession.setIsShakeVisible(false)
    }

    @Test
    fun reportHasDeviceFieldsCopiedTagsAndTheUser() {
        ShakeSession.getConfiguration().tags = mutableListOf("beta")
        database.insertUser(DbUser(userId = "user-1"))
        val report = ServiceLocator.provideShakeReportBuilder().setReportType(ReportType.MANUAL).buildReport()

        assertEquals("Android", report.os)
        assertEquals(Build.VERSION.RELEASE, report.osVersion)
        // The device field must end with the build model.
        assertTrue(report.device!!.endsWith(Build.MODEL))
        assertEquals("manual", report.reportType)
        assertEquals("user-1", report.userId)
        assertNotNull(report.activityHistory)
        (ShakeSession.getConfiguration().tags as MutableList).add("later")
        assertEquals(listOf("beta"), report.tags)
    }

    @Test
    fun emptyUserIdIsStoredAsNullAndHistoryOnlyWhenEnabled() {
        // A user whose id is empty must show up on the report with a null userId.
        database.insertUser(DbUser(userId = ""))
        ShakeSession.getConfiguration().isActivityHistoryEnabled = false
        val report = ServiceLocator.provideShakeReportBuilder().setReportType(ReportType.MANUAL).buildReport()
        assertNull(report.userId)
        assertNull(report.activityHistory)
        // With no tags configured the report gets an empty list.
        assertEquals(emptyList<String>(), report.tags)
    }

    @Test
    fun crashIsSavedThenLoadedOnceAtTheNextStartWithTheBlamedThreadFirst() {
        val storage = ServiceLocator.provideCrashReportStorage()
        // A named thread that throws an exception with a cause, so both the thread name and the
        // chain of messages can be checked.
        val crashing = Thread({ throw IllegalStateException("boom", RuntimeException("cause")) }, "crashing-thread")
        crashing.start()
        crashing.join()
        // The crash is stored as the thread dies, before any start.
        assertTrue(storage.hasCrashReport())

        // The start turns the stored crash into a pending report and removes it from storage.
        Shake.start(app)
        val pending = ServiceLocator.provideReportManager().getPendingReports()
        assertEquals(1, pending.size)
        val crash = pending[0]
        assertTrue(crash.isCrashReport)
        // The blamed thread comes first and lists its exceptions from the outer one to its cause.
        assertEquals("crashing-thread", crash.threads!![0].name)
        assertTrue(crash.threads!![0].blamed)
        assertEquals(listOf("boom", "cause"), crash.threads!![0].exceptions.map { it.message })
        assertTrue(crash.threads!!.drop(1).none { it.blamed })
        assertTrue(crash.stackTrace!!.startsWith("java.lang.IllegalStateException: boom"))
        assertFalse(ServiceLocator.provideCrashReportStorage().hasCrashReport())

        // A second start adds nothing, because the storage was cleared.
        Shake.start(app)
        assertEquals(1, ServiceLocator.provideReportManager().getPendingReports().size)
    }

    private fun startWithAccelerometer(): Sensor {
        // The accelerometer is added before Shake.start so that the detector has a sensor to
        // listen to.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager).addSensor(sensor)
        Shake.start(app)
        return sensor
    }

    /**
     * Sends count samples 20 ms apart, starting at from ms and converted to nanoseconds; y is 0
     * and z is 9.8. For example from = 2000 and count = 20 give samples at 2000 to 2380 ms.
     */
    private fun samples(sensor: Sensor, from: Long, count: Int, x: Float) {
        val sensorManager = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        for (i in 0 until count) {
            sensorManager.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp((from + i * 20) * 1_000_000L)
                    .setValues(floatArrayOf(x, 0f, 9.8f)).build()
            )
        }
    }

    @Test
    fun aBurstOfStrongSamplesFiresOnceWhileGravityAloneNeverDoes() {
        val sensor = startWithAccelerometer()
        ServiceLocator.provideShakeDetector().setSensitivity(500.0)
        // Fifty samples of gravity alone, from 1000 to 1980 ms, must not fire.
        samples(sensor, 1000, 50, 0f)
        assertNull(controller.report)

        // Twenty samples with x = 30, from 2000 to 2380 ms, must fire.
        samples(sensor, 2000, 20, 30f)
        assertNotNull(controller.report)
        controller.reset()
        // A second burst starting right after, at 2400 ms, must not fire again, even though the
        // report was reset.
        samples(sensor, 2400, 20, 30f)
        assertNull(controller.report)
    }

    @Test
    fun shakingThresholdFromTheAppReachesTheRunningDetectorAndOnlySamplesUnderItCount() {
        val sensor = startWithAccelerometer()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Samples before the threshold is set, at negative timestamps.
        samples(sensor, -1000, 50, 0f)
        val answer = Answer()
        // Sets the threshold through the host's Flutter channel; Answer records whether the call
        // succeeded.
        activity.flutterEngine.dartExecutor.binaryMessenger.invokeMethod("com.common/flutter", MethodCall("setShakingThreshold", 1000), answer)
        assertTrue(answer.succeeded)
        samples(sensor, 0, 50, 0f)
        samples(sensor, 1000, 20, 22f)
        // With the threshold at 1000, the burst of x = 22 from 1000 ms must not fire.
        assertNull(controller.report)

        activity.flutterEngine.dartExecutor.binaryMessenger.invokeMethod("com.common/flutter", MethodCall("setShakingThreshold", 1), Answer())
        // With the threshold at 1, one sample at 2000 ms and then the same x = 22 burst from 2020
        // ms must fire.
        samples(sensor, 2000, 1, 0f)
        samples(sensor, 2020, 20, 22f)
        assertNotNull(controller.report)
        // A shake opens screen code 0, the Home screen.
        assertEquals(0, shadowOf(app).nextStartedActivity.getIntExtra("shakeScreen", -1))
    }

    private fun screenshotTaken(path: String) {
        FakeMediaStore.path = path
        // The changed URI ends in 42, the same id that FakeMediaStore returns.
        app.contentResolver.notifyChange(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/42"), null)
    }

    @Test
    fun aScreenshotIsReportedOnTheMainThreadAnotherImageOrNoPermissionIsNot() {
        // Registers the fake provider under the media store authority, so that screenshot lookups
        // reach it.
        Robolectric.buildContentProvider(FakeMediaStore::class.java).create(MediaStore.AUTHORITY)
        // Without read permission, even a path in a Screenshots folder must not be reported.
        screenshotTaken("/sdcard/Pictures/Screenshots/Screenshot_1.png")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(controller.report)

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // With the permission granted, a camera image is not a screenshot.
        screenshotTaken("/sdcard/DCIM/Camera/IMG_1.jpg")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(controller.report)

        // A real file with content, in a Screenshots folder under the cache directory.
        val screenshot = File(app.cacheDir, "Screenshots/Screenshot_2.png").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        screenshotTaken(screenshot.path)
        // No report before the main looper runs, which shows the report is made on the main
        // thread.
        assertNull(controller.report)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(controller.report)
        assertEquals(screenshot.path, controller.attachments.single().originalFile)
        // A detected screenshot attaches the file and opens screen code 1, the new-ticket form.
        assertEquals(1, shadowOf(app).nextStartedActivity.getIntExtra("shakeScreen", -1))
    }

    @Test
    fun blackBoxKeepsTheLastMinuteAndIsNullWhileDisabled() {
        val now = System.currentTimeMillis()
        // Builds the UTC time strings that each MemoryUsage carries next to its millis.
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        fun at(millis: Long) = MemoryUsage(millis, iso.format(Date(millis)))
        ShakeSession.getConfiguration().isEnabled = false
        // The SDK is disabled and the tracker updated before the stored samples are seeded.
        ServiceLocator.provideUsageTracker().updateTasks()
        // Two saved samples: one five minutes old and one ten seconds old.
        StorageUtils.saveList(app, listOf(at(now - 300_000), at(now - 10_000)), "KEY_MEMORY_USAGES")
        Shake.start(app)
        val tracker = ServiceLocator.provideUsageTracker()
        // While the SDK is disabled the black box is null.
        assertNull(tracker.blackBox)

        ShakeSession.getConfiguration().isEnabled = true
        val kept = tracker.blackBox!!.memoryUsages.map { it.usedMemory }
        // Once enabled, only the sample from the last minute is kept: the one from ten seconds
        // ago.
        assertEquals(listOf(now - 10_000), kept)
    }

    @Test
    fun systemEventsAreStoredOnlyWhileHistoryIsOn() {
        // The launch event is recorded without any action from the test.
        idleUntil(5_000) { database.systemEvents.any { it.state == "App launched" } }
        // Starting an activity should record a foreground event.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil(5_000) { database.systemEvents.any { it.state == "App entered foreground" } }

        database.clearAll()
        val tracker = ServiceLocator.provideSystemEventTracker()
        ShakeSession.getConfiguration().isActivityHistoryEnabled = false
        // The background event is tracked while history is off, so it must not be stored.
        tracker.trackBackground()
        ShakeSession.getConfiguration().isActivityHistoryEnabled = true
        tracker.trackForeground()
        idleUntil(5_000) { database.systemEvents.isNotEmpty() }
        // Only the foreground event, tracked after history was switched back on, remains.
        assertEquals(listOf("App entered foreground"), tracker.systemEvents.map { it.state })
    }

    @Test
    fun aNullUserMapsToDefaults() {
        // A null database user maps to zero, empty strings, an empty map and false.
        assertEquals(User(0, "", "", emptyMap(), false), UserMapper().toUser(null))
    }

    @Test
    fun windowViewsOfARealActivity() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        @Suppress("UNCHECKED_CAST")
        val views = WindowViewFinder.getWindowViews(activity) as List<WindowView>
        // The decor view of the activity's window must be among the found views, with layout
        // params set.
        assertTrue(views.any { it.view === activity.window.decorView && it.layoutParams != null })
    }
}
