package com.syvinor.shake.internal;

public abstract class SuspendingTask<Params, Result> {

    private final fc.k0_2 scope =
            fc.l0_2.a(fc.y0_2.b());

    protected final fc.k0_2 getScope() {
        return scope;
    }

    /**
     * If bit 0 of mask is set, params becomes null. The continuation is passed through unchanged,
     * and a non-null marker always throws.
     */
    public static Object execute$default(SuspendingTask suspendingTask, Object params, mb.d_2 continuation, int mask, Object marker) {
        if (marker == null) {
            if ((mask & 1) != 0) {
                params = null;
            }
            return suspendingTask.execute(params, continuation);
        }
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: execute");
    }

    public abstract Object execute(Params params, mb.d_2<? super Result> continuation);
}
