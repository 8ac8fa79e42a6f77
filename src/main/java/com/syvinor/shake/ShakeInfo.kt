package com.syvinor.shake

/** The SDK itself, as reports and requests name it. */
class ShakeInfo {
    fun getVersionName() = VERSION_NAME
    fun getPlatform() = "Android"

    companion object {
        const val VERSION_NAME = "16.2.4"
    }
}
