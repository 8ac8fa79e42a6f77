package com.common

import android.app.Application
import com.segment.analytics.kotlin.android.Analytics
import com.segment.analytics.kotlin.core.Analytics
import com.syvinor.shake.Shake
import kotlinx.serialization.json.JsonObject

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        analytics = Analytics(getString(com.syvinor.shake.R.string.segment_write_key), this) {}
        Shake.start(this)
    }

    companion object {
        lateinit var analytics: Analytics

        /** The analytics context the app keeps; null until it is set. */
        var analyticsContext: JsonObject? = null

        /** What the Flutter analytics plugin reports through. */
        val analyticsBridge: Analytics
            get() = analytics
    }
}
