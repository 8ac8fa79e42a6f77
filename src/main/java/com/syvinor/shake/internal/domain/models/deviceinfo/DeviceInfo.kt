/*
 * Reads facts about the device, the app and its surroundings straight from Build constants, the
 * package manager, resources and system services, and hands each back as a plain string or number.
 * Nothing is cached. Each getter asks Android again, and the shared helpers packageInfo() and
 * memoryInfo() fetch a new snapshot for every call, so two getters called one after the other can
 * see different moments. The class holds only the application context, so instances can live as
 * long as the process.
 */
package com.syvinor.shake.internal.domain.models.deviceinfo

import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.nfc.NfcAdapter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import java.util.Locale
import java.util.TimeZone

/** The device and the app as Android's own APIs report them, read on each call. */
class DeviceInfo(context: Context) {

    /**
     * The application context is kept so that a DeviceInfo made from an activity does not keep
     * that activity alive.
     */
    private val context = context.applicationContext

    /**
     * GET_PERMISSIONS fills requestedPermissions, which getPermissions reads. getBuildVersion and
     * getAppVersion use the same lookup.
     */
    private fun packageInfo(): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)

    /**
     * Fills a fresh MemoryInfo on each call, so getAvailableMemory and getUsedMemory each take
     * their own snapshot in bytes.
     */
    private fun memoryInfo() = ActivityManager.MemoryInfo().also {
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
    }

    fun getDevice() = "${Build.MANUFACTURER} ${Build.MODEL}"
    fun getOS() = "Android"
    fun getOSVersion(): String = Build.VERSION.RELEASE
    fun getBuildVersion() = packageInfo().longVersionCode.toString()
    /**
     * versionName can be null, and then the result is an empty string.
     */
    fun getAppVersion() = packageInfo().versionName ?: ""
    fun getLocale() = Locale.getDefault().toString()
    fun getTimeZone(): String = TimeZone.getDefault().id

    fun getBatteryLevel() =
        (context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

    fun getBatteryStatus() =
        if ((context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager).isCharging) "charging" else "unplugged"

    /**
     * The feature check comes first, so hardware without NFC reports "unavailable" and not
     * "disabled". A null adapter fails the == true test and falls to "disabled".
     */
    fun getNfcStatus() = when {
        !context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC) -> "unavailable"
        NfcAdapter.getDefaultAdapter(context)?.isEnabled == true -> "enabled"
        else -> "disabled"
    }

    fun getFontScale() = context.resources.configuration.fontScale
    fun getAvailableMemory() = memoryInfo().availMem
    /**
     * Device-wide bytes in use, for example 8 GB total with 3 GB available gives 5 GB.
     */
    fun getUsedMemory() = memoryInfo().let { it.totalMem - it.availMem }
    /**
     * Covers only this process's Java heap: the bytes the runtime has claimed minus the free bytes
     * inside them. Native allocations are not counted.
     */
    fun getAppUsedMemory() = Runtime.getRuntime().let { it.totalMemory() - it.freeMemory() }
    /**
     * Measured on the volume that holds filesDir. Space that is not usable by the app counts as
     * used.
     */
    fun getUsedDiskSpace() = context.filesDir.let { it.totalSpace - it.usableSpace }
    fun getAvailableDiskSpace() = context.filesDir.usableSpace

    /**
     * Any orientation other than landscape, including undefined, is reported as "portrait".
     */
    fun getOrientation() =
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"

    fun getDensity() = context.resources.displayMetrics.densityDpi
    fun getScreenWidth() = context.resources.displayMetrics.widthPixels
    fun getScreenHeight() = context.resources.displayMetrics.heightPixels

    /**
     * Returns the SSID text as WifiInfo gives it. It is empty when there is no connection info or
     * when reading it throws SecurityException.
     */
    @Suppress("DEPRECATION")
    fun getSSID(): String = try {
        (context.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo?.ssid ?: ""
    } catch (e: SecurityException) {
        ""
    }

    fun getNetworkType(): String {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, or no capabilities for it, the result is "none".
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return "none"
        return when {
            // Wi-Fi is tested before cellular, so a network that reports both transports counts as
            // "wifi".
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    /**
     * isDeviceSecure is true when the lock screen needs a PIN, pattern or password.
     */
    fun getAuthentication() =
        if ((context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure) "secure" else "none"

    /** The permissions the app asks for and has been granted. */
    fun getPermissions(): List<String> = packageInfo().requestedPermissions.orEmpty()
        .filter { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    fun isPowerSaveModeEnabled() = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode
}
