/*
 * Runs the chat flow end to end on the JVM. A ShakeServer on loopback serves HTTP and a chat
 * socket, and ShakeSession is pointed at both with the server's client id and secret. The user is
 * registered through the repository, then ShakeActivity opens on screen code 99 and a message is
 * sent from its input. After the message shows and the user's socket is connected, the server
 * replies as support on the single ticket, and the test waits until the reply appears in the list.
 * idleUntil and chatTexts are the polling and reading helpers behind both waits.
 */
package starts

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.common.MainActivity
import com.syvinor.shake.R
import com.syvinor.shake.internal.ServiceLocator
import com.syvinor.shake.internal.ShakeSession
import com.syvinor.shake.internal.captureScreen
import com.syvinor.shake.ui.ShakeActivity
import kotlinx.coroutines.runBlocking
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
 * Chat against the stand-in server: the host registers its user, New chat sends a first message,
 * the chat opens, the server's support replies and the reply arrives through the chat socket.
 * Prints the chat and writes target/shake-chat.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ChatStart {

    /**
     * Polls for up to 15 seconds, draining the main looper and sleeping 50 ms between checks. On
     * timeout it returns without failing, so a later line throws or prints without the expected
     * text.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * Reads the newest fragment's chat list and gives an empty list when that fragment has no view
     * or no list. Only attached children are read, and each one is cast to TextView.
     */
    private fun chatTexts(activity: ShakeActivity): List<String> {
        val list = activity.supportFragmentManager.fragments.last().view?.findViewById<RecyclerView>(R.id.shake_sdk_chat_items) ?: return emptyList()
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun start() {
        // use closes the server when the block ends, even if a step throws.
        ShakeServer("app-client", "app-secret").use { server ->
            ShakeSession.setServerUrl(server.url)
            ShakeSession.setSocketUrl(server.socketUrl)
            ShakeSession.setAppId("app-client")
            ShakeSession.setClientSecret("app-secret")
            println("Stand-in server at ${server.url}, chat socket at ${server.socketUrl}")
            Robolectric.buildActivity(MainActivity::class.java).setup()
            val users = ServiceLocator.provideUserRepository()
            // The user is registered before ShakeActivity opens, and its userId is needed below to
            // wait for that user's socket connection.
            runBlocking {
                users.setEndUserId("ann@example.com")
                users.syncUser()
            }
            println("Registered user ${users.user?.userId}")

            // Screen code 99 opens New chat.
            val shake = Robolectric.buildActivity(ShakeActivity::class.java, Intent().putExtra("shakeScreen", 99)).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            shake.findViewById<EditText>(R.id.shake_sdk_chat_input).setText("Hi, my order is stuck")
            shake.findViewById<View>(R.id.shake_sdk_chat_send).performClick()
            // Waiting for both the sent text and a connected socket keeps the support reply from
            // being sent before the client can receive it.
            idleUntil { chatTexts(shake).contains("Hi, my order is stuck") && server.socketClients(users.user!!.userId) > 0 }
            println("Chat opened: ${shake.findViewById<TextView>(R.id.shake_sdk_chat_title).text}")

            // single() throws unless the server holds exactly one ticket.
            server.replyAsSupport(server.tickets.single().id, "Thanks, we are looking into it")
            idleUntil { chatTexts(shake).contains("Thanks, we are looking into it") }
            println("Chat shows:")
            chatTexts(shake).forEach { println("  $it") }
            // The target directory must already exist, or opening the stream throws.
            File("target/shake-chat.png").outputStream().use { captureScreen(shake).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
