// Stand-in for the Braintree payments SDK (a billing service, not rebuilt): only the classes and
// members that MainActivity calls, under the names it calls them. It answers unpaid: Google Pay
// and Venmo are never ready to pay, and each payment flow, once the host's client token provider
// has given an authorization, ends in its listener's failure callback. Only a test's own call to
// BraintreeClient.answerNextFlow makes the next flow end with the nonce (or error) it gives.
// Answers arrive on the main looper, as the real flows' do after their screens close.
@file:Suppress("ClassName")

package com.braintreepayments.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.wallet.TransactionInfo
import java.util.UUID

/** Client token callback. */
interface u0_2 {
    fun a(clientToken: String)
    fun onFailure(error: Exception)
}

/** Client token provider. */
interface v0_2 {
    fun i(callback: u0_2)
}

/** Google Pay listener. */
interface k3_2 {
    fun j(nonce: PaymentMethodNonce)
    fun g(error: Exception)
}

/** PayPal listener. */
interface n1_2 {
    fun b(payPalAccountNonce: PayPalAccountNonce)
    fun e(error: Exception)
}

/** 3-D Secure listener. */
interface o2_2 {
    fun d(threeDSecureResult: ThreeDSecureResult)
    fun h(error: Exception)
}

/** Venmo listener. */
interface c4_2 {
    fun f(venmoAccountNonce: VenmoAccountNonce)
    fun c(error: Exception)
}

private fun post(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

class BraintreeClient(
    val context: Context,
    private val clientTokenProvider: v0_2,
    val returnUrlScheme: String
) {
    /**
     * Asks the client token provider first; without an authorization the flow fails with the
     * provider's error. Then the flow ends with the answer a test gave, else unpaid.
     */
    internal fun <T> runFlow(type: Class<T>, succeed: (T) -> Unit, fail: (Exception) -> Unit) {
        val answer = nextAnswer
        nextAnswer = null
        clientTokenProvider.i(object : u0_2 {
            override fun a(clientToken: String) = post {
                when {
                    type.isInstance(answer) -> succeed(type.cast(answer)!!)
                    answer is Exception -> fail(answer)
                    else -> fail(ErrorWithResponse(402, "Payment not completed", emptyList()))
                }
            }

            override fun onFailure(error: Exception) = post { fail(error) }
        })
    }

    companion object {
        private var nextAnswer: Any? = null

        /** For a test only: the next flow ends with this nonce, or fails with this exception. */
        @JvmStatic
        fun answerNextFlow(answer: Any) {
            nextAnswer = answer
        }
    }
}

class DataCollector(private val braintreeClient: BraintreeClient) {
    /** Device data is a fresh correlation id for each collection. */
    fun b(context: Context, callback: (String?, Exception?) -> Unit) = post {
        callback("{\"correlation_id\":\"" + UUID.randomUUID().toString().replace("-", "") + "\"}", null)
    }
}

class GooglePayClient(val activity: FragmentActivity, private val braintreeClient: BraintreeClient) {
    private var listener: k3_2? = null

    fun s(listener: k3_2) {
        this.listener = listener
    }

    fun m(activity: FragmentActivity, callback: (Boolean, Exception?) -> Unit) = post { callback(false, null) }

    fun p(activity: FragmentActivity, request: GooglePayRequest) =
        braintreeClient.runFlow(PaymentMethodNonce::class.java, { listener?.j(it) }, { listener?.g(it) })
}

class PayPalClient(val activity: FragmentActivity, private val braintreeClient: BraintreeClient) {
    private var listener: n1_2? = null

    fun z(listener: n1_2) {
        this.listener = listener
    }

    fun B(activity: FragmentActivity, request: PayPalRequest) =
        braintreeClient.runFlow(PayPalAccountNonce::class.java, { listener?.b(it) }, { listener?.e(it) })
}

class VenmoClient(val activity: FragmentActivity, private val braintreeClient: BraintreeClient) {
    private var listener: c4_2? = null

    fun q(listener: c4_2) {
        this.listener = listener
    }

    fun n(context: Context, callback: (Boolean, Exception?) -> Unit) = post { callback(false, null) }

    fun s(activity: FragmentActivity, request: VenmoRequest) =
        braintreeClient.runFlow(VenmoAccountNonce::class.java, { listener?.f(it) }, { listener?.c(it) })
}

class ThreeDSecureClient(val activity: FragmentActivity, private val braintreeClient: BraintreeClient) {
    private var listener: o2_2? = null

    fun t(listener: o2_2) {
        this.listener = listener
    }

    /** The lookup: a result to continue with, or the error that ends the flow. */
    fun r(activity: FragmentActivity, request: ThreeDSecureRequest, callback: (ThreeDSecureResult?, Exception?) -> Unit) =
        braintreeClient.runFlow(CardNonce::class.java, { callback(ThreeDSecureResult(it), null) }, { callback(null, it) })

    /** The challenge, passed: the result goes to the listener. */
    fun h(activity: FragmentActivity, request: ThreeDSecureRequest, result: ThreeDSecureResult) = post {
        listener?.d(result)
    }
}

class BraintreeError(private val message: String?, private val fieldErrors: List<BraintreeError>? = null) {
    fun c() = message
    fun b() = fieldErrors
}

class ErrorWithResponse(val statusCode: Int, message: String?, private val errors: List<BraintreeError>?) :
    Exception(message) {
    fun e() = errors
}

class PostalAddress(
    private val countryCodeAlpha2: String? = null,
    private val extendedAddress: String? = null,
    private val locality: String? = null,
    private val phoneNumber: String? = null,
    private val postalCode: String? = null,
    private val recipientName: String? = null,
    private val region: String? = null,
    private val sortingCode: String? = null,
    private val streetAddress: String? = null
) {
    fun a() = countryCodeAlpha2
    fun b() = extendedAddress
    fun c() = locality
    fun d() = phoneNumber
    fun e() = postalCode
    fun f() = recipientName
    fun g() = region
    fun h() = sortingCode
    fun i() = streetAddress
}

open class PaymentMethodNonce(private val nonce: String, private val isDefault: Boolean) {
    fun a() = nonce
    fun b() = isDefault
}

class GooglePayCardNonce(nonce: String, isDefault: Boolean, private val billingAddress: PostalAddress) :
    PaymentMethodNonce(nonce, isDefault) {
    fun f() = billingAddress
}

class PayPalAccountNonce(nonce: String, isDefault: Boolean, private val billingAddress: PostalAddress) :
    PaymentMethodNonce(nonce, isDefault) {
    fun d() = billingAddress
}

class VenmoAccountNonce(nonce: String, isDefault: Boolean) : PaymentMethodNonce(nonce, isDefault)

class CardNonce(nonce: String, isDefault: Boolean, private val typeLabel: String) :
    PaymentMethodNonce(nonce, isDefault) {
    fun g() = typeLabel
}

class ThreeDSecureResult(private val cardNonce: CardNonce?) {
    fun c() = cardNonce
}

/** A request keeps what it is given, under the name of the member that was given it. */
open class BraintreeRequest {
    val given = linkedMapOf<String, Any?>()
}

class GooglePayRequest : BraintreeRequest() {
    fun t(value: Boolean) = given.put("t", value)
    fun w(value: TransactionInfo) = given.put("w", value)
}

abstract class PayPalRequest : BraintreeRequest() {
    fun m(value: String?) = given.put("m", value)
    fun l(value: String?) = given.put("l", value)
}

class PayPalVaultRequest : PayPalRequest()

class PayPalCheckoutRequest(val amount: String) : PayPalRequest() {
    fun s(value: String?) = given.put("s", value)
    fun t(value: String?) = given.put("t", value)
}

class VenmoRequest(val paymentMethodUsage: Int) : BraintreeRequest() {
    fun p(value: String?) = given.put("p", value)
    fun o(value: String?) = given.put("o", value)
    fun q(value: Boolean) = given.put("q", value)
}

class ThreeDSecureRequest : BraintreeRequest() {
    fun t(value: String?) = given.put("t", value)
    fun s(value: Int) = given.put("s", value)
    fun n(value: String?) = given.put("n", value)
    fun p(value: String?) = given.put("p", value)
    fun q(value: String?) = given.put("q", value)
    fun o(value: ThreeDSecurePostalAddress) = given.put("o", value)
    fun m(value: ThreeDSecureAdditionalInformation) = given.put("m", value)
}

class ThreeDSecurePostalAddress : BraintreeRequest() {
    fun k(value: String?) = given.put("k", value)
    fun l(value: String?) = given.put("l", value)
    fun m(value: String?) = given.put("m", value)
    fun n(value: String?) = given.put("n", value)
    fun o(value: String?) = given.put("o", value)
    fun p(value: String?) = given.put("p", value)
    fun q(value: String?) = given.put("q", value)
    fun s(value: String?) = given.put("s", value)
    fun t(value: String?) = given.put("t", value)
}

class ThreeDSecureAdditionalInformation : BraintreeRequest() {
    fun a(value: String?) = given.put("a", value)
    fun b(value: String?) = given.put("b", value)
    fun c(value: String?) = given.put("c", value)
    fun d(value: String?) = given.put("d", value)
}
