/*
 * Gson bodies for the access token, the app's registration and a returned URL; SerializedName sets
 * the snake_case keys.
 */
package com.syvinor.shake.internal.domain.models

import com.google.gson.annotations.SerializedName

class Auth(@SerializedName("access_token") val accessToken: String)

class AppRegister(@SerializedName("bundle_id") val bundleId: String, val platform: String, @SerializedName("sdk_version") val sdkVersion: String)

class RemoteUrl(val url: String)
