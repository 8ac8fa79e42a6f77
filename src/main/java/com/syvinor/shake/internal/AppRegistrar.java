/*
 * Declares two Kotlin suspend-style calls, each resolving to a Boolean: checking a bundle id for a
 * platform, and registering an app.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.internal.domain.models.AppRegister;

import kotlin.coroutines.Continuation;

public interface AppRegistrar {

    Object validateApp(String bundleId,
                       String platform,
                       Continuation<? super Boolean> cont);

    Object registerApp(AppRegister appRegister,
                       Continuation<? super Boolean> cont);
}
