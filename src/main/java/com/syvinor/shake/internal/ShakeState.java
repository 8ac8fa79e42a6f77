/*
 * Holds four MutableStateFlow flags (online, sending, recording, visible), each starting as
 * Boolean.FALSE and exposed through getters so callers can observe or update them.
 */
package com.syvinor.shake.internal;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class ShakeState {

    public final MutableStateFlow getSending() {
        return sending;
    }

    public final MutableStateFlow getRecording() {
        return recording;
    }

    public final MutableStateFlow getOnline() {
        return online;
    }

    public final MutableStateFlow getVisible() {
        return visible;
    }

    /**
     * The flows are untyped here but seeded with Booleans, so collectors that cast to Boolean rely
     * on writers storing only Booleans.
     */
    private final MutableStateFlow online = StateFlowKt.MutableStateFlow(Boolean.FALSE);

    private final MutableStateFlow sending = StateFlowKt.MutableStateFlow(Boolean.FALSE);

    private final MutableStateFlow recording = StateFlowKt.MutableStateFlow(Boolean.FALSE);

    private final MutableStateFlow visible = StateFlowKt.MutableStateFlow(Boolean.FALSE);
}
