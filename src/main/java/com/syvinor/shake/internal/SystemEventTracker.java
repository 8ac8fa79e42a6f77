/*
 * Records app launch, background and foreground events only while activity history is enabled.
 * Each event is inserted into the database on the supplied executor, off the caller's thread,
 * while reads query the database on the calling thread. A listener hook is fired on demand through
 * notifyListener.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.internal.domain.models.SystemEvent;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class SystemEventTracker {

    private final ConfigStore configStore;
    private final DatabaseDao database;
    private final ExecutorService executor;
    private SystemEventListener listener;

    public SystemEventTracker(ConfigStore configStore, DatabaseDao database, ExecutorService executor) {
        this.configStore = configStore;
        this.database = database;
        this.executor = executor;
    }

    public void trackAppLaunched() {
        // The setting is read on every call, so switching history off stops recording from the
        // next event.
        if (!configStore.isActivityHistoryEnabled()) {
            return;
        }
        final SystemEvent appLaunchedSystemEvent = SystemEvent.buildAppLaunchedSystemEvent();
        dispatch(appLaunchedSystemEvent);
    }

    public void trackBackground() {
        if (!configStore.isActivityHistoryEnabled()) {
            return;
        }
        final SystemEvent backgroundSystemEvent = SystemEvent.buildBackgroundSystemEvent();
        dispatch(backgroundSystemEvent);
    }

    public void trackForeground() {
        if (!configStore.isActivityHistoryEnabled()) {
            return;
        }
        final SystemEvent foregroundSystemEvent = SystemEvent.buildForegroundSystemEvent();
        dispatch(foregroundSystemEvent);
    }

    /**
     * Runs on the caller's thread; an event dispatched just before may not be stored yet, since
     * inserts run asynchronously.
     */
    public List<SystemEvent> getSystemEvents() {
        return database.getSystemEvents();
    }

    private void dispatch(final SystemEvent systemEvent) {
        // If the executor has been shut down, execute throws RejectedExecutionException to the
        // tracking caller.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                database.insertSystemEvent(systemEvent);
            }
        });
    }

    /**
     * Does nothing while no listener is set.
     */
    public void notifyListener() {
        if (listener != null) {
            listener.onEvent();
        }
    }

    public interface SystemEventListener {
        void onEvent();
    }
}
