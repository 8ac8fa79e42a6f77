package com.syvinor.shake.internal

/** The SDK's configuration, as the host sets it. */
class ConfigStore {
    @Volatile
    var isEnabled = true

    @Volatile
    var isActivityHistoryEnabled = true

    var tags: List<String>? = null
}
