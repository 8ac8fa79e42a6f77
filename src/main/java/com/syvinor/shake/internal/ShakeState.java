package com.syvinor.shake.internal;

public final class ShakeState {

    public final ic.p_2 getSending() {
        return sending;
    }

    public final ic.p_2 getRecording() {
        return recording;
    }

    public final ic.p_2 getOnline() {
        return online;
    }

    public final ic.p_2 getVisible() {
        return visible;
    }

    /**
     * All four flags start false. The getters return these same objects, not copies.
     */
    private final ic.p_2 online = ic.w_2.a(Boolean.FALSE);

    private final ic.p_2 sending = ic.w_2.a(Boolean.FALSE);

    private final ic.p_2 recording = ic.w_2.a(Boolean.FALSE);

    private final ic.p_2 visible = ic.w_2.a(Boolean.FALSE);

    public ShakeState() {
    }
}
