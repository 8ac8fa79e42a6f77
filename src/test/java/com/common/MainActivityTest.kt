/*
 * Robolectric tests that drive MainActivity through its Flutter method channels. send() invokes a
 * method on the engine's messenger with an Answer that records which callback fired, then idles
 * the main looper so posted replies arrive before the assertions. pay() wraps Braintree channel
 * calls with a fixed authorization. The activity is built from a VIEW deep-link intent and only
 * set up on first access, which is why several tests touch activity before staging
 * BraintreeClient.answerNextFlow. tearDown resets App.analyticsContext and AdjustSdk.openedUrls,
 * because that static state outlives each test.
 */
package com.common

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.adjust.sdk.flutter.AdjustSdk
import com.braintreepayments.api.BraintreeClient
import com.braintreepayments.api.BraintreeError
import com.braintreepayments.api.CardNonce
import com.braintreepayments.api.ErrorWithResponse
import com.braintreepayments.api.GooglePayCardNonce
import com.braintreepayments.api.PayPalAccountNonce
import com.braintreepayments.api.PostalAddress
import com.braintreepayments.api.VenmoAccountNonce
import com.segment.analytics.kotlin.core.Storage
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/** What a channel answered, as the Dart side sees it. */
class Answer : MethodChannel.Result {
    /**
     * Each field records one callback outcome, so a test can tell success, error and
     * not-implemented apart.
     */
    var value: Any? = null
    var succeeded = false
    var error: List<Any?>? = null
    var notImplemented = false

    override fun success(result: Any?) {
        value = result
        succeeded = true
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        // Stored as [code, message, details], the shape the tests compare against.
        error = listOf(errorCode, errorMessage, errorDetails)
    }

    override fun notImplemented() {
        notImplemented = true
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val controller: ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("app://open/1")))
    /**
     * The first access runs setup(), taking the activity through create, start, resume and
     * visible.
     */
    private val activity: MainActivity by lazy { controller.setup().get() }

    private fun send(channel: String, method: String, arguments: Any? = null, idle: Boolean = true): Answer {
        val answer = Answer()
        activity.flutterEngine.dartExecutor.binaryMessenger.invokeMethod(channel, MethodCall(method, arguments), answer)
        // Passing idle = false leaves replies queued, which lets a test overlap two calls.
        if (idle) shadowOf(Looper.getMainLooper()).idle()
        return answer
    }

    /**
     * Puts the call's options under "request" next to a fixed "sandbox_token" authorization.
     */
    private fun pay(method: String, request: Map<String, Any?> = emptyMap(), idle: Boolean = true) =
        send("flutter_braintree.custom", method, mapOf("authorization" to "sandbox_token", "request" to request), idle)

    @After
    fun tearDown() {
        App.analyticsContext = null
        AdjustSdk.openedUrls.clear()
    }

    @Test
    fun startRegistersPluginsChannelsAndDeepLinks() {
        val plugins = activity.flutterEngine.plugins
        assertTrue(plugins.has(localplugin.LocalPlugin::class.java))
        assertTrue(plugins.has(analytics.AnalyticsPlugin::class.java))
        assertTrue(plugins.has(appplugin.AppPlugin::class.java))
        // Reads the window's private flag, which must be false after the activity draws behind the
        // system bars.
        assertFalse(ReflectionHelpers.getField<Boolean>(activity.window, "mDecorFitsSystemWindows"))

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("app://open/2")))
        // Both links are recorded in arrival order, and the activity's intent becomes the newer
        // one.
        assertEquals(listOf(Uri.parse("app://open/1"), Uri.parse("app://open/2")), AdjustSdk.openedUrls)
        assertEquals(Uri.parse("app://open/2"), activity.intent.data)
    }

    @Test
    fun callDidCallsWhenPermittedElseDialsAndIsFalseWithoutArguments() {
        // Without CALL_PHONE the call still answers true, but it opens the dialer with a tel: URI.
        assertEquals(true, send("com.common/flutter", "callDID", "5551234").value)
        var started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, started.action)
        assertEquals(Uri.parse("tel:5551234"), started.data)

        shadowOf(activity.application).grantPermissions(Manifest.permission.CALL_PHONE)
        send("com.common/flutter", "callDID", "5551234")
        started = shadowOf(activity).nextStartedActivity
        // Once the permission is granted, the same call places the call directly.
        assertEquals(Intent.ACTION_CALL, started.action)

        // With no number the answer is false and no activity starts.
        assertEquals(false, send("com.common/flutter", "callDID").value)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun analyticsContextPrefersAppsContextElseDeviceJsonWithSegmentDeviceId() {
        activity
        val deadline = System.currentTimeMillis() + 10_000
        // The Segment device id is written off the test thread, so this polls every 20 ms for up
        // to 10 s.
        while (App.analytics.storage.read(Storage.Constants.DeviceId).isNullOrEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val id = App.analytics.storage.read(Storage.Constants.DeviceId)!!
        assertTrue(id.isNotEmpty())
        val device = send("com.common/flutter", "analyticsContext").value as String
        // Only the start and end of the JSON are checked, because the fields between them depend
        // on the emulated device.
        assertTrue(device, device.startsWith("{\"device\":{\"id\":\"$id\",\"manufacturer\":"))
        assertTrue(device, device.endsWith("\"type\":\"android\"}}"))

        App.analyticsContext = buildJsonObject { put("app", "kept") }
        // A context set by the app is returned as is, instead of the device JSON.
        assertEquals("{\"app\":\"kept\"}", send("com.common/flutter", "analyticsContext").value)
    }

    @Test
    fun availabilityChecksAnswerUnpaidAndDeviceDataIsCollected() {
        // The test device cannot pay with Google Pay or Venmo, so both checks answer false.
        assertEquals(mapOf("canMakePayments" to false), pay("canMakePaymentsWithGooglePay").value)
        assertEquals(mapOf("canMakePayments" to false), pay("canMakePaymentsWithVenmo").value)
        val deviceData = (pay("requestDeviceData").value as Map<*, *>)["deviceData"] as String
        // Device data must be exactly one correlation_id of 32 lowercase hex digits.
        assertTrue(deviceData, deviceData.matches(Regex("\\{\"correlation_id\":\"[0-9a-f]{32}\"}")))
    }

    @Test
    fun paymentFlowRefusesASecondFlowWhilePendingAndEndsUnpaid() {
        val first = pay("requestPaypalNonce", idle = false)
        val second = pay("requestVenmoNonce", idle = false)
        // The second flow is refused at once while the first is still queued.
        assertEquals("already_running", second.error!![0])
        shadowOf(Looper.getMainLooper()).idle()
        // With no staged outcome, the first flow ends as an error with empty details.
        assertEquals(listOf("error", "Payment not completed", ""), first.error)
        // the slot is free again
        assertEquals(mapOf("canMakePayments" to false), pay("canMakePaymentsWithVenmo").value)
    }

    @Test
    fun failedFlowFlattensBraintreeErrorsIntoTheCode() {
        activity
        BraintreeClient.answerNextFlow(
            ErrorWithResponse(422, "Declined", listOf(BraintreeError("A", listOf(BraintreeError("B"), BraintreeError("C")))))
        )
        // Nested errors are flattened depth-first into the details, giving "A, B, C".
        assertEquals(listOf("error", "Declined", "A, B, C"), pay("requestVenmoNonce").error)
    }

    @Test
    fun succeededFlowsAnswerTheNonceWithBillingAddressWhereTheNonceHasOne() {
        activity
        BraintreeClient.answerNextFlow(PayPalAccountNonce("pp-nonce", true, PostalAddress(countryCodeAlpha2 = "US", recipientName = "Ann")))
        val paypal = pay("requestPaypalNonce", mapOf("amount" to "9.99", "currencyCode" to "USD")).value as Map<*, *>
        assertEquals("pp-nonce", paypal["nonce"])
        assertEquals(true, paypal["isDefault"])
        assertEquals("Paypal", paypal["typeLabel"])
        val address = paypal["billingAddress"] as Map<*, *>
        assertEquals("Ann", address["recipientName"])
        // A PayPal nonce with an address gets a billingAddress map carrying its fields.
        assertEquals("US", address["countryCodeAlpha2"])

        BraintreeClient.answerNextFlow(GooglePayCardNonce("gp-nonce", false, PostalAddress(locality = "Oslo")))
        val googlePay = pay("requestGooglePayPayment", mapOf("totalPrice" to "1.00", "currencyCode" to "EUR")).value as Map<*, *>
        assertEquals("Google Pay", googlePay["typeLabel"])
        assertEquals("Oslo", (googlePay["billingAddress"] as Map<*, *>)["locality"])

        BraintreeClient.answerNextFlow(VenmoAccountNonce("v-nonce", false))
        val venmo = pay("requestVenmoNonce").value as Map<*, *>
        assertEquals("Venmo", venmo["typeLabel"])
        // A Venmo nonce has no address, so the key is absent.
        assertFalse(venmo.containsKey("billingAddress"))

        BraintreeClient.answerNextFlow(CardNonce("card-nonce", false, "Visa"))
        val card = pay("threeDSecure", mapOf("amount" to "5", "nonce" to "card-nonce", "address" to mapOf("givenName" to "Ann"))).value as Map<*, *>
        // The 3-D Secure answer carries only nonce, isDefault, typeLabel and an empty description.
        assertEquals(mapOf("nonce" to "card-nonce", "isDefault" to false, "typeLabel" to "Visa", "description" to ""), card)
    }

    @Test
    fun unknownBraintreeMethodIsNotImplemented() {
        // A method the channel does not know answers notImplemented.
        assertTrue(pay("requestApplePay").notImplemented)
    }

    @Test
    fun tokenProviderHandsOnTheCallsAuthorizationAndFailsWithoutOne() {
        activity
        BraintreeClient.answerNextFlow(VenmoAccountNonce("v-nonce", false))
        val unauthorized = send("flutter_braintree.custom", "requestVenmoNonce", mapOf<String, Any>())
        // Without an authorization argument, the flow fails with "authorization is null" and
        // details "Exception".
        assertEquals(listOf("error", "authorization is null", "Exception"), unauthorized.error)
    }
}
