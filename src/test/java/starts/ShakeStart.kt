package starts

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.common.MainActivity
import com.syvinor.shake.internal.ServiceLocator
import com.syvinor.shake.internal.captureScreen
import com.syvinor.shake.ui.ShakeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Opens Shake the way the SDK does, on the screen code given as -Dshake.screen (0 Home,
 * 1 New ticket, 3 Chat, 99 New chat, other codes close it), after the app has run so the report
 * has real events. -Dshake.then=inspect|history|detail|mark goes on from New ticket to another
 * screen (detail: the newest history event's). Prints the visible texts and writes target/shake-<screen>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ShakeStart {

    private fun idle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun start() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val screen = System.getProperty("shake.screen", "0").toInt()
        val then = System.getProperty("shake.then", "")
        val controller = ServiceLocator.provideShakeController()
        controller.getOrCreateReport()
        if (then == "mark") controller.grabScreenshot(app.get())
        app.pause().stop()
        val shake = Robolectric.buildActivity(ShakeActivity::class.java, Intent().putExtra("shakeScreen", screen).putExtra("ticketId", "")).setup()
        idle()
        val activity = shake.get()
        when (then) {
            "inspect" -> activity.showInspect()
            "history" -> activity.showActivityHistory()
            "detail" -> {
                // the detail of the newest event in the activity history, as a tap opens it
                activity.showActivityHistory()
                idle()
                val events = activity.supportFragmentManager.fragments.last().requireView()
                    .findViewById<androidx.recyclerview.widget.RecyclerView>(com.syvinor.shake.R.id.shake_sdk_screen_items)
                events.getChildAt(1).performClick()
            }
            "mark" -> activity.showTicketMark(controller.attachments[0])
        }
        idle()
        if (activity.isFinishing) {
            println("Shake closed: screen code $screen has no screen")
            return
        }
        println("Visible texts:")
        printTexts(activity.supportFragmentManager.fragments.last().requireView())
        val file = File("target/shake-" + (then.ifEmpty { screen.toString() }) + ".png")
        file.outputStream().use { captureScreen(activity).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${file.absolutePath}")
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println("  " + view.text.toString().replace("\n", " / "))
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
