/*
 * Base for suspending tasks. execute takes params and a Continuation and returns either the result
 * or the coroutine suspension marker. Each instance owns a coroutine scope on the IO dispatcher,
 * exposed through getScope.
 */
package com.syvinor.shake.internal;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

public abstract class SuspendingTask<Params, Result> {

    private final CoroutineScope scope =
            CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());

    protected final CoroutineScope getScope() {
        return scope;
    }

    /**
     * Bit 0 of mask replaces params with null, and the continuation passes through unchanged. A
     * non-null marker throws UnsupportedOperationException.
     */
    public static Object execute$default(SuspendingTask suspendingTask, Object params, Continuation continuation, int mask, Object marker) {
        if (marker == null) {
            if ((mask & 1) != 0) {
                params = null;
            }
            return suspendingTask.execute(params, continuation);
        }
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: execute");
    }

    public abstract Object execute(Params params, Continuation<? super Result> continuation);
}
