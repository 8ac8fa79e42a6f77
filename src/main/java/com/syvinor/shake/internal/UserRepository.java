package com.syvinor.shake.internal;

import com.syvinor.shake.internal.domain.models.User;

import java.util.Map;

/**
 * getUser is the only synchronous read and may return null, which callers check. Every other
 * operation takes a continuation argument and returns Object.
 */
public interface UserRepository {
    ic.d_2 observeUser();

    Object setEndUserId(String endUserId, mb.d_2<? super hb.i0_2> continuation);

    Object setMetadata(Map<String, String> metadata, mb.d_2<? super hb.i0_2> continuation);

    Object clearUser(mb.d_2<? super hb.i0_2> continuation);

    Object setSynced(boolean synced, mb.d_2<? super hb.i0_2> continuation);

    User getUser();

    Object setUserId(String userId, mb.d_2<? super hb.i0_2> continuation);

    Object hasUser(mb.d_2<? super Boolean> continuation);

    Object syncUser(mb.d_2<? super hb.i0_2> continuation);

    Object fetchUser(mb.d_2<? super User> continuation);

    Object resetUser(mb.d_2<? super hb.i0_2> continuation);
}
