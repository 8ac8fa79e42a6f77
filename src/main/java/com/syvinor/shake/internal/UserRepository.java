/*
 * Declares user operations as suspend-style methods taking a Continuation, plus getUser, which
 * returns the current User directly, and observeUser, which returns a Flow.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.internal.domain.models.User;

import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public interface UserRepository {
    Flow observeUser();

    Object setEndUserId(String endUserId, Continuation<? super Unit> continuation);

    Object setMetadata(Map<String, String> metadata, Continuation<? super Unit> continuation);

    Object clearUser(Continuation<? super Unit> continuation);

    Object setSynced(boolean synced, Continuation<? super Unit> continuation);

    /**
     * The only non-suspending read. ShakeReportBuilder calls it while building a report.
     */
    User getUser();

    Object setUserId(String userId, Continuation<? super Unit> continuation);

    Object hasUser(Continuation<? super Boolean> continuation);

    Object syncUser(Continuation<? super Unit> continuation);

    Object fetchUser(Continuation<? super User> continuation);

    Object resetUser(Continuation<? super Unit> continuation);
}
