/*
 * Submits a new ticket end to end. ShakeSession is pointed at a loopback ShakeServer, then
 * MainActivity runs and the shake controller grabs its screen. ShakeActivity opens on screen code
 * 1, and the form's first two fields are filled before Submit is clicked. The server may receive
 * the ticket after the click returns, so the test polls its ticket list. It then prints the
 * tickets, the stored files and every request's method and path.
 */
package starts

import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.LinearLayout
import com.common.MainActivity
import com.syvinor.shake.R
import com.syvinor.shake.internal.ServiceLocator
import com.syvinor.shake.internal.ShakeSession
import com.syvinor.shake.internal.captureScreen
import com.syvinor.shake.ui.ShakeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.ShakeServer
import java.io.File

/**
 * New ticket against the stand-in server: the SDK is pointed at a ShakeServer on loopback, the
 * app's screen is grabbed, a description typed, and Submit pressed. Prints what the server holds
 * and writes target/shake-new-ticket.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TicketStart {

    @Test
    fun start() {
        // use closes the server when the block ends, even if a step throws.
        ShakeServer("app-client", "app-secret").use { server ->
            ShakeSession.setServerUrl(server.url)
            ShakeSession.setAppId("app-client")
            ShakeSession.setClientSecret("app-secret")
            println("Stand-in server at ${server.url}")
            val app = Robolectric.buildActivity(MainActivity::class.java).setup()
            shadowOf(Looper.getMainLooper()).idle()
            // The screenshot is taken from the app before ShakeActivity opens, so it shows the
            // app's screen, not Shake's.
            ServiceLocator.provideShakeController().grabScreenshot(app.get())
            val shake = Robolectric.buildActivity(ShakeActivity::class.java, Intent().putExtra("shakeScreen", 1)).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            // Fields are found by position: child 0 gets the description and child 1 the email. A
            // change in form order would break these casts or swap the values.
            val form = shake.findViewById<LinearLayout>(R.id.shake_sdk_form_items)
            (form.getChildAt(0) as EditText).setText("The checkout button does nothing")
            (form.getChildAt(1) as EditText).setText("ann@example.com")
            // Idling lets the typed text lay out before the screen is captured.
            shadowOf(Looper.getMainLooper()).idle()
            // The capture comes before Submit, which may finish the activity, as the next print
            // reports.
            File("target/shake-new-ticket.png").outputStream().use { captureScreen(shake).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
            shake.findViewById<android.view.View>(R.id.shake_sdk_submit).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            println("Shake closed after submit: ${shake.isFinishing}")
            // Waits up to 10 seconds without idling the looper. If no ticket arrives, the loop
            // below prints nothing.
            val end = System.currentTimeMillis() + 10_000
            while (server.tickets.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
            for (ticket in server.tickets) {
                println("Server ticket ${ticket.id}: \"${ticket.title}\", screenshot ${ticket.report["screenshotUrl"]}")
            }
            server.files.forEach { (id, bytes) -> println("Server file $id: ${bytes.size} bytes") }
            println("Requests: " + server.requests.joinToString { "${it.method} ${it.path}" })
        }
    }
}
