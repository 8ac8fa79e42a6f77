// Stand-in for Adjust's attribution SDK (not rebuilt): it keeps the deep links it is given.
package com.adjust.sdk.flutter

import android.content.Context
import android.net.Uri

object AdjustSdk {
    val openedUrls = mutableListOf<Uri?>()

    @JvmStatic
    fun appWillOpenUrl(url: Uri?, context: Context) {
        openedUrls.add(url)
    }
}
