/*
 * Connects a Flutter UI to native Android features through two method channels: one for app
 * utilities (shake sensitivity, phone calls, analytics context) and one for Braintree payments.
 * Payment requests start in the private request methods and finish asynchronously in the
 * overridden callbacks, which reply through sendPaymentMethodNonce or sendError. Those two methods
 * share the pendingResult slot. handleBraintreeMethod refuses any new payment call while that slot
 * is filled, so only one payment flow runs at a time. The Braintree clients are built in onCreate
 * and must exist before configureFlutterEngine's channels receive calls.
 */
package com.common

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils

import androidx.core.view.WindowCompat

import com.adjust.sdk.flutter.AdjustSdk
import com.braintreepayments.api.BraintreeClient
import com.braintreepayments.api.BraintreeError
import com.braintreepayments.api.CardNonce
import com.braintreepayments.api.DataCollector
import com.braintreepayments.api.ErrorWithResponse
import com.braintreepayments.api.GooglePayCardNonce
import com.braintreepayments.api.GooglePayClient
import com.braintreepayments.api.GooglePayRequest
import com.braintreepayments.api.PayPalAccountNonce
import com.braintreepayments.api.PayPalCheckoutRequest
import com.braintreepayments.api.PayPalClient
import com.braintreepayments.api.PayPalRequest
import com.braintreepayments.api.PayPalVaultRequest
import com.braintreepayments.api.PaymentMethodNonce
import com.braintreepayments.api.ThreeDSecureAdditionalInformation
import com.braintreepayments.api.ThreeDSecureClient
import com.braintreepayments.api.ThreeDSecurePostalAddress
import com.braintreepayments.api.ThreeDSecureRequest
import com.braintreepayments.api.ThreeDSecureResult
import com.braintreepayments.api.VenmoAccountNonce
import com.braintreepayments.api.VenmoClient
import com.braintreepayments.api.VenmoRequest
import com.braintreepayments.api.c4_2
import com.braintreepayments.api.k3_2
import com.braintreepayments.api.n1_2
import com.braintreepayments.api.o2_2
import com.braintreepayments.api.u0_2
import com.braintreepayments.api.v0_2
import com.google.android.gms.wallet.TransactionInfo
import com.google.android.gms.wallet.WalletConstants
import com.segment.analytics.kotlin.core.Storage
import com.syvinor.shake.internal.SensorProvider
import com.syvinor.shake.internal.ServiceLocator

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.Locale

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import logging.AppLogger

/**
 * Passes itself to every Braintree client in onCreate; the short-named overrides below are its
 * implementations of the listed interfaces, and each one ends in sendError or
 * sendPaymentMethodNonce except i, which supplies the authorization.
 */
class MainActivity : FlutterFragmentActivity(), k3_2, n1_2, o2_2, c4_2, v0_2 {
  /**
   * Holds the Flutter reply for the one payment flow in progress. It is set by the Google Pay,
   * PayPal, Venmo and 3DS request methods and cleared only after sendError or
   * sendPaymentMethodNonce has replied.
   */
  private var pendingResult: MethodChannel.Result? = null
  private var analyticsPlugin: analytics.AnalyticsPlugin? = null

  private lateinit var braintreeClient: BraintreeClient
  private lateinit var googlePayClient: GooglePayClient
  private lateinit var payPalClient: PayPalClient
  private lateinit var dataCollector: DataCollector
  private lateinit var threeDSecureClient: ThreeDSecureClient
  private lateinit var venmoClient: VenmoClient
  /**
   * Replaced on every Braintree channel call with that call's "authorization" argument, which may
   * be null if the argument is absent, and read back by i.
   */
  private var authorization: String? = null


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    AdjustSdk.appWillOpenUrl(intent.data, this)
    // Lowercases the package name and strips underscores before the suffix is added, so
    // "com.My_App" becomes "com.myapp.braintree-v4".
    var identifier: String = applicationContext.packageName
      .lowercase(Locale.ROOT)
      .replace("_", "")
    identifier += ".braintree-v4"
    braintreeClient = BraintreeClient(this, this, identifier)
    dataCollector = DataCollector(braintreeClient)
    googlePayClient = GooglePayClient(this, braintreeClient)
    googlePayClient.s(this)
    payPalClient = PayPalClient(this, braintreeClient)
    payPalClient.z(this)
    venmoClient = VenmoClient(this, braintreeClient)
    venmoClient.q(this)
    threeDSecureClient = ThreeDSecureClient(this, braintreeClient)
    threeDSecureClient.t(this)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replaces the stored intent so later reads of intent see this launch's data rather than the
    // original one.
    setIntent(intent)
    AdjustSdk.appWillOpenUrl(intent.data, this)
  }

  override fun onPostResume() {
    super.onPostResume()
    // Reapplied on every resume so content keeps drawing behind the system bars after returning to
    // the activity.
    WindowCompat.setDecorFitsSystemWindows(
      window, false
    )
  }


  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    flutterEngine.plugins.add(localplugin.LocalPlugin())
    // Kept in a field so cleanUpFlutterEngine can drop the reference when the engine is torn down.
    analyticsPlugin = analytics.AnalyticsPlugin(App.analyticsBridge)
    flutterEngine.plugins.add(analyticsPlugin!!)
    flutterEngine.plugins.add(appplugin.AppPlugin())
    MethodChannel(
      flutterEngine.dartExecutor.binaryMessenger,
      "com.common/flutter",
    )
      .setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
        handleFlutterMethod(
          this,
          call,
          result
        )
      }

    MethodChannel(
      flutterEngine.dartExecutor.binaryMessenger,
      "flutter_braintree.custom",
    )
      .setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
        handleBraintreeMethod(
          this,
          call,
          result
        )
      }
  }

  override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
    analyticsPlugin = null
    super.cleanUpFlutterEngine(flutterEngine)
  }

  private fun getDeviceInfoJson(): String {
    // Falls back to an empty id when analytics storage has no device id yet, so the JSON always
    // has all five device keys.
    val id = App.analytics.storage
      .read(Storage.Constants.DeviceId) ?: ""

    val device = buildJsonObject {
      put("id", id)
      put("manufacturer", android.os.Build.MANUFACTURER)
      put("model", android.os.Build.MODEL)
      put("name", android.os.Build.DEVICE)
      put("type", "android")
    }

    val root = buildJsonObject {
      put("device", device)
    }

    // Produces {"device":{"id":…,"manufacturer":…,"model":…,"name":…,"type":"android"}}, a single
    // nested object.
    return root.toString()
  }

  override fun i(callback: u0_2) {
    AppLogger.debug("getClientToken")
    // Fails the callback instead of passing null, so a flow started without an "authorization"
    // argument reports an exception.
    if (this.authorization != null) {
      callback.a(this.authorization!!)
    } else {
      callback.onFailure(Exception("authorization is null"))
    }
  }

  private fun sendError(e: Exception?) {
    // Null exceptions or exceptions without a message are reported as "Unknown Error".
    var message: String? = e?.message ?: "Unknown Error"
    var code = ""

    // Check if the exception is from Braintree
    try {
      val braintreeError: ErrorWithResponse? = e as? ErrorWithResponse
      // Braintree response errors get their nested messages joined into the code; any other
      // exception uses its class name, e.g. "IOException".
      if (braintreeError != null) {
        val errorMessages: List<String?>? =
          collectErrorMessages(braintreeError.e())
        if (errorMessages != null) {
          code = TextUtils.join(", ", errorMessages)
        }
        message = braintreeError.localizedMessage!!
      } else {
        code = e?.javaClass?.simpleName ?: ""
      }
    } catch (cce: ClassCastException) {
      // ignore
    }

    // Does nothing if no flow is pending; clearing the slot afterwards lets handleBraintreeMethod
    // accept the next payment call.
    pendingResult?.error("error", message, code)
    pendingResult = null
  }

  private fun checkGooglePayAvailability(result: MethodChannel.Result) {
    // Replies straight to the given result and never touches pendingResult, so the availability
    // check finishes on its own.
    googlePayClient.m(
      this
    ) { isReadyToPay: Boolean, error: Exception? ->
      this.onGooglePayChecked(
        result,
        isReadyToPay, error
      )
    }
  }

  private fun checkVenmoAvailability(result: MethodChannel.Result) {
    venmoClient.n(this) { isReadyToPay: Boolean, error: Exception? ->
      this.onVenmoChecked(
        result,
        isReadyToPay, error
      )
    }
  }


  /**
   * Walks the error tree depth first: each error's own message comes before its children's. For
   * example, "Card invalid" with children "Number bad" and "CVV bad" gives ["Card invalid",
   * "Number bad", "CVV bad"]. An empty or null list returns null.
   */
  private fun collectErrorMessages(errors: List<BraintreeError>?): List<String?>? {
    if (errors == null || errors.isEmpty()) {
      return null
    }

    val messages: MutableList<String?> = ArrayList()
    for (error in errors) {
      if (error.c() != null) {
        messages.add(error.c())
      }
      val fieldErrorMessages: List<String?>? = collectErrorMessages(error.b())
      if (fieldErrorMessages != null) {
        messages.addAll(fieldErrorMessages)
      }
    }
    return messages
  }


  private fun sendPaymentMethodNonce(nonce: PaymentMethodNonce, typeLabel: String) {
    AppLogger.debug("onPaymentMethodNonce: $typeLabel")
    val nonceMap: MutableMap<String, Any> = HashMap()
    nonceMap["nonce"] = nonce.a()
    nonceMap["isDefault"] = nonce.b()
    nonceMap["typeLabel"] = typeLabel
    // The description is always empty; Flutter gets the label through typeLabel instead.
    nonceMap["description"] = ""

    // try to send also the billing address if you can

    try {
      val billingMap: MutableMap<String?, Any?> = HashMap()
      // Only Google Pay card and PayPal account nonces carry a billing address; for other nonce
      // types the map stays empty and no billingAddress key is sent.
      if (nonce is GooglePayCardNonce) {
        billingMap["recipientName"] = nonce.f().f()
        billingMap["phoneNumber"] = nonce.f().d()
        billingMap["streetAddress"] = nonce.f().i()
        billingMap["extendedAddress"] = nonce.f().b()
        billingMap["locality"] = nonce.f().c()
        billingMap["region"] = nonce.f().g()
        billingMap["postalCode"] = nonce.f().e()
        billingMap["sortingCode"] = nonce.f().h()
        billingMap["countryCodeAlpha2"] = nonce.f().a()
      }
      if (nonce is PayPalAccountNonce) {
        billingMap["recipientName"] = nonce.d().f()
        billingMap["phoneNumber"] = nonce.d().d()
        billingMap["streetAddress"] = nonce.d().i()
        billingMap["extendedAddress"] = nonce.d().b()
        billingMap["locality"] = nonce.d().c()
        billingMap["region"] = nonce.d().g()
        billingMap["postalCode"] = nonce.d().e()
        billingMap["sortingCode"] = nonce.d().h()
        billingMap["countryCodeAlpha2"] = nonce.d().a()
      }

      // Individual address fields may still be null inside a non-empty map.
      if (!billingMap.isEmpty()) {
        nonceMap["billingAddress"] = billingMap
      }
    } catch (e: Exception) {
    }
    // Without a pending flow the nonce is dropped and nothing reaches Flutter.
    if (pendingResult != null) {
      pendingResult!!.success(nonceMap)
    }
    pendingResult = null
  }

  private fun startThreeDSecure(call: MethodCall, result: MethodChannel.Result) {
    // A missing "request" argument throws here, before pendingResult is set, so the busy slot
    // stays free.
    val callArgs: Map<String, Any> =
      call.argument<Map<String, Any>?>("request")!!
    val request = ThreeDSecureRequest()
    request.t("2")
    request.s(5)
    request.n(callArgs["amount"] as String?)
    request.p(callArgs["email"] as String?)
    request.q(callArgs["nonce"] as String?)
    // The address is attached only when "address" is a map; any other value or absence leaves the
    // request without one.
    if (callArgs["address"] is Map<*, *>) {
      val addressArgs: Map<String, Any> =
        callArgs["address"] as Map<String, Any>
      val address = ThreeDSecurePostalAddress()
      address.m(addressArgs["givenName"] as String?)
      address.t(addressArgs["surname"] as String?)
      address.o(addressArgs["phoneNumber"] as String?)
      address.s(addressArgs["streetAddress"] as String?)
      address.l(addressArgs["extendedAddress"] as String?)
      address.n(addressArgs["locality"] as String?)
      address.q(addressArgs["region"] as String?)
      address.p(addressArgs["postalCode"] as String?)
      address.k(addressArgs["countryCodeAlpha"] as String?)
      request.o(address)
    }

    val additionalInformation =
      ThreeDSecureAdditionalInformation()
    additionalInformation.d("05")
    additionalInformation.c("DIG")
    additionalInformation.b(callArgs["accountId"] as String?)
    additionalInformation.a(callArgs["accountCreateDate"] as String?)

    request.m(additionalInformation)

    // Set before launching so the callbacks that finish the flow have a result to answer.
    pendingResult = result
    threeDSecureClient.r(
      this,
      request
    ) { data: ThreeDSecureResult?, error: Exception? ->
      this.onThreeDSecureComplete(this, request, data, error)
    }
  }


  private fun collectDeviceData(result: MethodChannel.Result) {
    AppLogger.debug("requestDeviceData")
    dataCollector.b(
      this
    ) { data: String?, error: Exception? ->
      this.onDeviceDataCollected(
        result,
        data, error
      )
    }
  }

  private fun requestGooglePayPayment(call: MethodCall, result: MethodChannel.Result) {
    val callArgs: Map<String, Any> =
      call.argument<Map<String, Any>?>("request")!!
    // Billing address collection defaults to required when Flutter omits the flag.
    val requiresBillingAddress = callArgs["billingAddressRequired"] as Boolean? ?: true
    val request: GooglePayRequest = GooglePayRequest()
    request.t(requiresBillingAddress)

    request.w(
      TransactionInfo.newBuilder()
        .setTotalPrice(callArgs["totalPrice"] as String)
        .setCurrencyCode(callArgs["currencyCode"] as String)
        .setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL)
        .build()
    )
    pendingResult = result
    // No reply is sent here; it comes later from g or j through sendError or
    // sendPaymentMethodNonce.
    googlePayClient.p(
      this,
      request
    )
  }

  private fun requestPayPalNonce(call: MethodCall, result: MethodChannel.Result) {
    val callArgs: Map<String, Any> =
      call.argument<Map<String, Any>?>("request")!!
    val amount = callArgs["amount"] as String?

    val request: PayPalRequest

    // Without an amount this is a vault request; with one it becomes a checkout request in the
    // given currency with intent "authorize".
    if (amount == null) {
      request = PayPalVaultRequest()
    } else {
      request = PayPalCheckoutRequest(amount)
      request.s(callArgs["currencyCode"] as String?)
      request.t("authorize")
    }
    // Both request kinds receive the display name and billing agreement description.
    request.m(callArgs["displayName"] as String?)
    request.l(callArgs["billingAgreementDescription"] as String?)
    pendingResult = result
    payPalClient.B(
      this,
      request
    )
  }

  private fun requestVenmoNonce(call: MethodCall, result: MethodChannel.Result) {
    val request = VenmoRequest(2)
    request.p(call.argument<String?>("profileId"))
    request.o(call.argument<String?>("displayName"))
    request.q(true)
    pendingResult = result
    venmoClient.s(
      this,
      request
    )
  }

  private fun onGooglePayChecked(
    result: MethodChannel.Result,
    isReadyToPay: Boolean, error: Exception?
  ) {
    // Errors are only logged; Flutter always gets a success reply carrying isReadyToPay.
    if (error != null) {
      AppLogger.report(error, "Unable to check Google Pay")
    }
    AppLogger.debug("isReadyToPayWithGooglePay: $isReadyToPay")
    result.success(mapOf("canMakePayments" to isReadyToPay))
  }

  private fun onVenmoChecked(result: MethodChannel.Result, isReadyToPay: Boolean, error: Exception?) {
    if (error != null) {
      AppLogger.report(error, "Unable to check Venmo Pay")
    }
    AppLogger.debug("isReadyToPayWithVenmo: $isReadyToPay")
    result.success(mapOf("canMakePayments" to isReadyToPay))
  }

  override fun g(error: Exception) {
    AppLogger.error("onGooglePayFailure", error)
    sendError(error)
  }

  override fun j(nonce: PaymentMethodNonce) {
    AppLogger.debug("onGooglePaySuccess nonce class " + nonce.javaClass.canonicalName)
    sendPaymentMethodNonce(nonce, "Google Pay")
  }

  override fun e(error: Exception) {
    AppLogger.error("onPayPalFailure", error)
    sendError(error)
  }

  override fun b(payPalAccountNonce: PayPalAccountNonce) {
    AppLogger.debug("onPayPalSuccess")
    sendPaymentMethodNonce(payPalAccountNonce, "Paypal")
  }

  override fun h(error: Exception) {
    AppLogger.error("onThreeDSecureFailure", error)
    sendError(error)
  }

  override fun d(threeDSecureResult: ThreeDSecureResult) {
    AppLogger.debug("onThreeDSecureSuccess")
    val nonce: CardNonce? = threeDSecureResult.c()
    // The card nonce's own g() value is used as the type label, unlike the other flows, which use
    // fixed labels.
    sendPaymentMethodNonce(nonce!!, nonce.g())
  }

  override fun c(error: Exception) {
    AppLogger.error("onVenmoFailure", error)
    sendError(error)
  }

  override fun f(venmoAccountNonce: VenmoAccountNonce) {
    AppLogger.debug("onVenmoSuccess")
    sendPaymentMethodNonce(venmoAccountNonce, "Venmo")
  }

  private fun onThreeDSecureComplete(
    activity: MainActivity,
    request: ThreeDSecureRequest,
    result: ThreeDSecureResult?, error: Exception?
  ) {
    if (result != null) {
      threeDSecureClient.h(
        activity,
        request,
        result
      )
    } else {
      sendError(error)
    }
  }

  private fun onDeviceDataCollected(
    result: MethodChannel.Result, deviceData: String?,
    error: Exception?
  ) {
    if (error != null) {
      AppLogger.report(error, "Unable to request device data")
      // When the error has no cause, the details string is the text "null".
      result.error("error", error.message, error.cause.toString())
    } else {
      result.success(mapOf("deviceData" to deviceData))
    }
  }

  companion object {
    private fun handleFlutterMethod(
      activity: MainActivity,
      call: MethodCall,
      result: MethodChannel.Result
    ) {
      when (call.method) {
        "setShakingThreshold" -> {
          // The detector restarts with an empty window, so no sample judged under the old threshold counts.
          (call.arguments as? Number)?.let { value ->
            ServiceLocator.provideShakeDetector().run {
              // A non-numeric argument skips the detector restart, but the call still returns
              // success(null).
              stop()
              setSensitivity(value.toDouble())
              start(SensorProvider(activity.application).createSensorSource())
            }
          }
          result.success(null)
        }

        "callDID" -> {
          val args: Any? = call.arguments
          if (args != null) {
            // With CALL_PHONE granted the number is dialed directly; otherwise the dialer opens
            // prefilled. For example, an argument of 5551234 becomes "tel:5551234".
            val intent: Intent = if (androidx.core.content.ContextCompat.checkSelfPermission(
                activity,
                android.Manifest.permission.CALL_PHONE
              ) == PackageManager.PERMISSION_GRANTED
            ) {
              Intent(Intent.ACTION_CALL)
            } else {
              Intent(Intent.ACTION_DIAL)
            }
            intent.data = Uri.parse("tel:$args")
            activity.startActivity(intent)
            result.success(true)
          } else {
            result.success(false)
          }
        }

        "analyticsContext" -> {
          AppLogger.debug("Device info: ${activity.getDeviceInfoJson()}")
          // Prefers the stored analytics context and falls back to the device JSON; the JSON is
          // built for the debug log above either way.
          App.analyticsContext?.also { analyticsContext ->
            result.success(analyticsContext.toString())
          } ?: run {
            result.success(activity.getDeviceInfoJson())
          }
        }

        else -> {}
      }
    }

    private fun handleBraintreeMethod(
      activity: MainActivity,
      call: MethodCall,
      result: MethodChannel.Result
    ) {
      AppLogger.debug("call.method: " + call.method)
      // Stored before the busy check, so a rejected call still replaces the authorization used by
      // the flow already running.
      activity.authorization = call.argument("authorization")
      // Applies to every method on this channel, including the availability and device-data calls,
      // even though those do not use pendingResult.
      if (activity.pendingResult != null) {
        result.error(
          "already_running",
          "Cannot launch another custom activity while one is already running.",
          null
        )
        return
      }
      when (call.method) {
        "canMakePaymentsWithGooglePay" -> activity.checkGooglePayAvailability(
          result
        )

        "canMakePaymentsWithVenmo" -> activity.checkVenmoAvailability(result)

        "requestPaypalNonce" -> activity.requestPayPalNonce(
          call,
          result
        )

        "requestPayPalDeviceData" -> activity.collectDeviceData(
          result
        )

        "requestDeviceData" -> activity.collectDeviceData(
          result
        )

        "requestGooglePayPayment" -> activity.requestGooglePayPayment(
          call,
          result
        )

        "requestVenmoNonce" -> activity.requestVenmoNonce(
          call,
          result
        )

        "threeDSecure" -> activity.startThreeDSecure(
          call,
          result
        )

        else -> result.notImplemented()
      }
    }
  }

}
