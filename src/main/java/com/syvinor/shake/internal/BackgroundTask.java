/*
 * Base for tasks that take a Params value and return a Result. Each instance owns its own
 * coroutine scope on the IO dispatcher, which subclasses reach through getScope.
 */
package com.syvinor.shake.internal;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

public abstract class BackgroundTask<Params, Result> {

    private final CoroutineScope scope =
            CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());

    protected final CoroutineScope getScope() {
        return scope;
    }

    /**
     * When marker is null and bit 0 of mask is set, params becomes null before delegating to
     * execute. Any non-null marker throws UnsupportedOperationException.
     */
    public static Object execute$default(BackgroundTask backgroundTask, Object params, int mask, Object marker) {
        if (marker == null) {
            if ((mask & 1) != 0) {
                params = null;
            }
            return backgroundTask.execute(params);
        }
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: execute");
    }

    public abstract Result execute(Params params);
}
