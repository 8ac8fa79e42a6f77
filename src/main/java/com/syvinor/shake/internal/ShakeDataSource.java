/*
 * Each Object-returning method takes a Continuation and so is a Kotlin suspend function as seen
 * from Java. The Flow accessors are raw, leaving element types to implementations. The three
 * Call-returning methods do nothing until the caller executes or enqueues the Call.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.chat.ChatNotification;
import com.syvinor.shake.internal.domain.models.RemoteUrl;
import com.syvinor.shake.internal.domain.models.ShakeReport;
import com.syvinor.shake.internal.domain.models.Ticket;

import java.io.File;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;
import okhttp3.ResponseBody;
import retrofit2.Call;

/**
 * Data operations of the SDK: tickets, chat, users, reports and file uploads.
 *
 * <p>{@link Flow} accessors return reactive streams of updates.
 */
public interface ShakeDataSource {

    Object sendChatMessage(String message,
                           String ticketId,
                           String userId,
                           Continuation<? super Unit> cont);

    Object markTicketRead(String ticketId,
                          String lastMessageId,
                          Continuation<? super Unit> cont);

    Object deleteTicket(String ticketId,
                        Continuation<? super Unit> cont);

    Object setUserProperty(String key,
                           String value,
                           Continuation<? super Unit> cont);

    Object clearSession(Continuation<? super Unit> cont);

    Object refreshSession(Continuation<? super Unit> cont);

    Object flushQueue(Continuation<? super Unit> cont);

    Object getLastSyncTime(Continuation<? super Long> cont);

    Object isRegistered(Continuation<? super Boolean> cont);

    /**
     * Raw Flow: callers must cast emitted items to whatever type the implementation emits.
     */
    Flow observeTickets();

    Flow observeMessages(String ticketId);

    Flow observeAppStatus();

    Flow observeUser();

    Flow watchTicket(String ticketId);

    Object fetchTicket(String ticketId, Continuation<? super Ticket> cont);

    /**
     * lastSync is a primitive long here, so callers must pass a value even for a first sync.
     */
    Object fetchChatNotifications(String device, long lastSync, Continuation<? super List<ChatNotification>> cont);

    Call<RemoteUrl> uploadFile(File file);
    Call<ResponseBody> sendIssueReport(ShakeReport shakeReport);

    Call<ResponseBody> uploadAttachment(File file);
}
