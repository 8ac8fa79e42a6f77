/*
 * Sends scripted method calls into MainActivity's channels from a JVM test and records how each is
 * answered. Robolectric builds the activity, and the test takes its engine's binary messenger.
 * Each MethodCall goes to its named channel with a fresh Answer. The main looper is drained before
 * that Answer is read, and the calls run strictly in list order.
 */
package starts

import android.os.Looper
import com.common.Answer
import com.common.MainActivity
import io.flutter.plugin.common.MethodCall
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start: MainActivity under Robolectric, with this class playing the Dart side. It sends
 * real calls on both channels and prints each answer. Run: see README.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        // setup() takes the activity through onCreate, where the engine is made and
        // configureFlutterEngine runs, so channel handlers exist before the first call is sent.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        // This one argument map serves most Braintree calls. requestVenmoNonce is the only call
        // given an empty map instead.
        val braintree = mapOf("authorization" to "sandbox_token", "request" to mapOf("amount" to "9.99", "currencyCode" to "USD"))
        listOf(
            "com.common/flutter" to MethodCall("analyticsContext", null),
            "com.common/flutter" to MethodCall("callDID", "5551234"),
            "com.common/flutter" to MethodCall("callDID", null),
            "com.common/flutter" to MethodCall("setShakingThreshold", 500),
            "flutter_braintree.custom" to MethodCall("canMakePaymentsWithGooglePay", braintree),
            "flutter_braintree.custom" to MethodCall("canMakePaymentsWithVenmo", braintree),
            "flutter_braintree.custom" to MethodCall("requestDeviceData", braintree),
            "flutter_braintree.custom" to MethodCall("requestPaypalNonce", braintree),
            "flutter_braintree.custom" to MethodCall("requestVenmoNonce", mapOf<String, Any>()),
            "flutter_braintree.custom" to MethodCall("requestApplePay", braintree),
        ).forEach { (channel, call) ->
            val answer = Answer()
            // Handlers may reply through posted work (the Braintree classes post to the main
            // looper), so the looper is idled before the answer is read. Without that, such
            // replies would print as "no answer".
            messenger.invokeMethod(channel, call, answer)
            shadowOf(Looper.getMainLooper()).idle()
            // The checks go in order: notImplemented wins over error, and error wins over success.
            // "no answer" means nothing replied even after idling.
            val shown = when {
                answer.notImplemented -> "notImplemented"
                answer.error != null -> "error ${answer.error}"
                answer.succeeded -> "success ${answer.value}"
                else -> "no answer"
            }
            println("$channel ${call.method}(${call.arguments}) -> $shown")
        }
        // This is read once, after all calls, so at most one started Intent is printed, and
        // nothing is printed when none was started.
        shadowOf(activity).nextStartedActivity?.let { println("started: ${it.action} ${it.data}") }
    }
}
