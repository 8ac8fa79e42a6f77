/*
 * Adds a bearer token to every request and, on a 401 reply, notifies the session manager and
 * resends the request once with a freshly read token.
 */
package com.syvinor.shake.internal

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

internal class AuthInterceptor(private val sessionManager: SessionManager?) : Interceptor {

    private fun addAuthHeader(chain: Interceptor.Chain): Request {
        val accessToken = ShakeSession.getAccessToken()
        return chain.request().newBuilder()
            .addHeader("Authorization", "Bearer $accessToken")
            .build()
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(addAuthHeader(chain))

        if (!response.isSuccessful && response.code == 401) {
            // The failed response is closed before the retry so its body is released.
            response.close()

            sessionManager?.onUnauthorized(null)

            return chain.proceed(addAuthHeader(chain))
        }

        return response
    }
}
