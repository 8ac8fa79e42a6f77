/*
 * Declares storage for the user record, chat messages and participants, tickets, recorded system,
 * activity, touch and log events, network requests, notification events and console logs. Each
 * group pairs inserts with list reads, and some groups also have clears or Flow observers.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.internal.data.db.models.DbChatMessage;
import com.syvinor.shake.internal.data.db.models.DbChatParticipant;
import com.syvinor.shake.internal.data.db.models.DbTicket;
import com.syvinor.shake.internal.data.db.models.DbUser;
import com.syvinor.shake.internal.domain.models.ActivityEvent;
import com.syvinor.shake.internal.domain.models.ConsoleLogEvent;
import com.syvinor.shake.internal.domain.models.LogEvent;
import com.syvinor.shake.internal.domain.models.NetworkRequest;
import com.syvinor.shake.internal.domain.models.NotificationEventResource;
import com.syvinor.shake.internal.domain.models.SystemEvent;
import com.syvinor.shake.internal.domain.models.TouchEvent;

import java.util.List;

import kotlinx.coroutines.flow.Flow;

/**
 * Data access grouped by entity. get methods return values directly, and observe methods return
 * Flow for the same data.
 */
public interface DatabaseDao {

    // User
    Flow observeUser();

    DbUser getUser();

    void insertUser(DbUser user);

    void clearUser();

    void updateUserField(String userId, String value);

    // Chat messages
    void insertChatMessage(DbChatMessage message);

    void insertChatMessages(List<DbChatMessage> messages);

    void updateChatMessage(String id, DbChatMessage message);

    /**
     * Looks up one message by its own id, while getChatMessages takes a chat id and
     * observeChatMessages takes no id at all.
     */
    DbChatMessage getChatMessage(String messageId);

    List<DbChatMessage> getChatMessages(String chatId);

    Flow observeChatMessages();

    void clearChatMessages();

    // Chat participants
    List<DbChatParticipant> getChatParticipants();

    /**
     * Unlike getChatParticipants, which takes no argument, this Flow is scoped to one chat id.
     */
    Flow observeChatParticipants(String chatId);

    void insertChatParticipants(List<DbChatParticipant> participants);

    // Tickets
    void updateTicketFlag(String ticketId, boolean seen);

    /**
     * Tickets can be observed as a whole list or one at a time by id, and updateTicketFlag changes
     * a single boolean on one ticket.
     */
    Flow observeTickets();

    Flow observeTicket(String ticketId);

    DbTicket getTicket(String ticketId);

    List<DbTicket> getTickets();

    /**
     * A separate query from getTickets, with the same element type.
     */
    List<DbTicket> getUnsyncedTickets();

    void insertTickets(List<DbTicket> tickets);

    void deleteTicket(String ticketId);

    void clearTickets();

    // Events
    void insertSystemEvent(SystemEvent systemEvent);

    void insertActivityEvent(ActivityEvent activityEvent);

    void insertTouchEvent(TouchEvent touchEvent);

    void insertLogEvent(LogEvent logEvent);

    List<ActivityEvent> getActivityEvents();

    List<TouchEvent> getTouchEvents();

    List<LogEvent> getLogEvents();

    List<SystemEvent> getSystemEvents();

    /**
     * Declared among the event methods, apart from the per-entity clears such as clearUser,
     * clearChatMessages, clearTickets and clearNotificationEvents.
     */
    void clearAll();

    // Network requests
    void insertNetworkRequest(NetworkRequest networkRequest);

    List<NetworkRequest> getNetworkRequests();

    // Notifications
    void insertNotificationEvent(NotificationEventResource event);

    List<NotificationEventResource> getNotificationEvents();

    void clearNotificationEvents();

    // Console Logs
    void insertConsoleLogs(List<ConsoleLogEvent> consoleLogEventList);

    /**
     * Console logs are written only in batches through insertConsoleLogs, and read both as a list
     * here and as a Flow.
     */
    List<ConsoleLogEvent> getConsoleLogs();

    Flow observeConsoleLogs();
}
