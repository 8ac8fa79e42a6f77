/*
 * Adds SDK version, app id and device id headers to every OkHttp request before passing it down
 * the chain.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.ShakeInfo;
import com.syvinor.shake.internal.utils.PreferenceUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        // addHeader appends, so a header of the same name already on the request is kept next to
        // the new one. The device id is read from the app_uuid preference on each request.
        Request request = original.newBuilder()
                .addHeader("X-SHAKE-VERSION", ShakeInfo.VERSION_NAME)
                .addHeader("X-APP-ID", ShakeSession.getAppId())
                .addHeader("X-DEVICE-ID", PreferenceUtils.getString(ShakeSession.getContext(), "app_uuid"))
                .build();

        return chain.proceed(request);
    }
}
