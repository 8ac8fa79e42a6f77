package com.syvinor.shake.internal;

import android.content.Context;

import com.syvinor.shake.internal.domain.models.AppMemoryUsage;
import com.syvinor.shake.internal.domain.models.BatteryUsage;
import com.syvinor.shake.internal.domain.models.BlackBox;
import com.syvinor.shake.internal.domain.models.DiskUsage;
import com.syvinor.shake.internal.domain.models.MemoryUsage;
import com.syvinor.shake.internal.domain.models.NetworkUsage;
import com.syvinor.shake.internal.domain.models.Orientation;
import com.syvinor.shake.internal.domain.models.TimeOccurred;
import com.syvinor.shake.internal.domain.models.deviceinfo.DeviceInfo;
import com.syvinor.shake.internal.utils.StorageUtils;
import com.syvinor.shake.internal.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Samples device usage metrics on background schedulers, persists them and
 * snapshots the last minute into a {@link BlackBox} on demand.
 *
 * <p>Two schedules run independently:
 *
 * <ul>
 *   <li>Fast (500 ms) — memory, app-memory, disk.</li>
 *   <li>Slow (2 s) — battery, network, orientation.</li>
 * </ul>
 *
 * <p>Tasks start and stop with the SDK enabled state via {@link #updateTasks()}.
 * The samples taken within one minute of the newest sample of each series are
 * captured into a {@link BlackBox} when {@link #getBlackBox()} is called.
 */
public class UsageTracker {

    private final Context context;
    private final ConfigStore configStore;

    private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(6);
    private ScheduledFuture<?> fastSampleTask;
    private ScheduledFuture<?> slowSampleTask;

    private final DeviceInfo deviceInfo;
    /**
     * Copy-on-write lists let the samplers append while getBlackBox reads without locking. Each
     * write copies the array, which the size caps keep small.
     */
    private final CopyOnWriteArrayList<MemoryUsage> memoryUsages;
    private final CopyOnWriteArrayList<AppMemoryUsage> appMemoryUsages;
    private final CopyOnWriteArrayList<DiskUsage> diskUsages;
    private final CopyOnWriteArrayList<BatteryUsage> batteryUsages;
    private final CopyOnWriteArrayList<NetworkUsage> networkUsages;
    private final CopyOnWriteArrayList<Orientation> orientations;

    /**
     * Keeps only the entries recorded within the last minute relative to the
     * newest entry in the list, returning a new list.
     */
    private <T extends TimeOccurred> List<T> filterLastMinute(List<T> list) {
        // Snapshot first, so concurrent appends cannot change the list between reading the newest
        // entry and filtering.
        List<T> listCopy = new ArrayList<>(list);
        List<T> filtered = new ArrayList<>();
        if (listCopy.isEmpty()) {
            return filtered;
        }

        // The cutoff is relative to the last entry, not the clock, so a series last sampled long
        // ago still returns its final minute. This assumes entries are in time order.
        long latestTimestamp = TimeUtils.toMillis(listCopy.get(listCopy.size()-1).getTimeOccurred());
        for (T item : listCopy) {
            long itemMillis = TimeUtils.toMillis(item.getTimeOccurred());
            // Inclusive: with the newest entry at 120000 ms, entries from 60000 ms on are kept.
            if (itemMillis >= latestTimestamp - TimeUnit.MINUTES.toMillis(1)) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    private void ensureTasksRunning() {
        Future<?> fastTask = fastSampleTask;
        // A missing or cancelled task is replaced. A running one is left alone, so repeated calls
        // never stack schedules.
        if (fastTask == null || fastTask.isCancelled()) {
            startFastSampling();
        }
        Future<?> slowTask = slowSampleTask;
        if (slowTask == null || slowTask.isCancelled()) {
            startSlowSampling();
        }
    }

    private void cancelTasks() {
        Future<?> slowTask = slowSampleTask;
        if (slowTask != null && !slowTask.isCancelled()) {
            // cancel(false) lets a sample in progress finish instead of interrupting it.
            slowSampleTask.cancel(false);
        }
        Future<?> fastTask = fastSampleTask;
        if (fastTask != null && !fastTask.isCancelled()) {
            fastSampleTask.cancel(false);
        }
    }

    private void startFastSampling() {
        // Zero initial delay, so the first sample is taken as soon as sampling starts.
        fastSampleTask = scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // One timestamp is shared by the three metrics, so their samples line up in time.
                String now = TimeUtils.getCurrentTime();
                recordMemoryUsage(now);
                recordAppMemoryUsage(now);
                recordDiskUsage(now);
            }

        }, 0, 500, TimeUnit.MILLISECONDS);
    }

    private void startSlowSampling() {
        slowSampleTask = scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                String now = TimeUtils.getCurrentTime();
                recordBatteryUsage(now);
                recordNetworkUsage(now);
                recordOrientation(now);
            }

        }, 0, 2000, TimeUnit.MILLISECONDS);
    }

    /**
     * Builds a {@link BlackBox} containing the last minute of samples of each
     * metric when the SDK is enabled, or {@code null} otherwise.
     *
     * @return a snapshot of usage for the last minute, or {@code null} if the
     *         SDK is currently disabled
     */
    public BlackBox getBlackBox() {
        // Returns null while disabled, even if stored samples exist.
        if (!configStore.isEnabled()) {
            return null;
        }

        List<MemoryUsage> memoryUsages = filterLastMinute(this.memoryUsages);
        List<AppMemoryUsage> appMemoryUsages = filterLastMinute(this.appMemoryUsages);
        List<DiskUsage> diskUsages = filterLastMinute(this.diskUsages);
        List<BatteryUsage> batteryUsages = filterLastMinute(this.batteryUsages);
        List<NetworkUsage> networkUsages = filterLastMinute(this.networkUsages);
        List<Orientation> orientations = filterLastMinute(this.orientations);

        return new BlackBox(memoryUsages, appMemoryUsages, diskUsages, batteryUsages, networkUsages, orientations);
    }

    /**
     * Starts or stops the sampling tasks based on the current SDK enabled
     * state.
     */
    public void updateTasks() {
        if (configStore.isEnabled()) {
            ensureTasksRunning();
        } else {
            cancelTasks();
        }
    }

    private void recordBatteryUsage(String timestamp) {
        // 30 samples at 2 s spacing span about 60 s, matching the one-minute window.
        if (batteryUsages.size() >= 30) {
            batteryUsages.remove(0);
        }
        BatteryUsage batteryUsage = new BatteryUsage(deviceInfo.getBatteryStatus(), deviceInfo.getBatteryLevel(), timestamp);

        batteryUsages.add(batteryUsage);
        // The whole list is persisted after every sample, so the constructor can reload it under
        // the same key after a restart.
        StorageUtils.saveList(context, new ArrayList<>(batteryUsages), "KEY_BATTERY_USAGES");
    }

    private void recordDiskUsage(String timestamp) {
        // 120 samples at 500 ms spacing span about 60 s.
        if (diskUsages.size() >= 120) {
            diskUsages.remove(0);
        }
        DiskUsage diskUsage = new DiskUsage(deviceInfo.getUsedDiskSpace(), timestamp);

        diskUsages.add(diskUsage);
        StorageUtils.saveList(context, new ArrayList<>(diskUsages), "KEY_DISK_USAGES");
    }

    private void recordMemoryUsage(String timestamp) {
        if (memoryUsages.size() >= 120) {
            memoryUsages.remove(0);
        }
        MemoryUsage memoryUsage = new MemoryUsage(deviceInfo.getUsedMemory(), timestamp);

        memoryUsages.add(memoryUsage);
        StorageUtils.saveList(context, new ArrayList<>(memoryUsages), "KEY_MEMORY_USAGES");
    }

    private void recordNetworkUsage(String timestamp) {
        if (networkUsages.size() >= 30) {
            networkUsages.remove(0);
        }
        NetworkUsage networkUsage = new NetworkUsage(deviceInfo.getNetworkType(), deviceInfo.getSSID(), timestamp);

        networkUsages.add(networkUsage);
        StorageUtils.saveList(context, new ArrayList<>(networkUsages), "KEY_NETWORK_USAGES");
    }

    private void recordOrientation(String timestamp) {
        if (orientations.size() >= 30) {
            orientations.remove(0);
        }
        Orientation orientation = new Orientation(deviceInfo.getOrientation(), timestamp);

        orientations.add(orientation);
        StorageUtils.saveList(context, new ArrayList<>(orientations), "KEY_ORIENTATIONS");
    }

    private void recordAppMemoryUsage(String timestamp) {
        if (appMemoryUsages.size() >= 120) {
            appMemoryUsages.remove(0);
        }
        AppMemoryUsage appMemoryUsage = new AppMemoryUsage(deviceInfo.getAppUsedMemory(), timestamp);
        appMemoryUsages.add(appMemoryUsage);

        StorageUtils.saveList(context, new ArrayList<>(appMemoryUsages), "KEY_APP_MEMORY_USAGES");
    }

    /**
     * Creates a tracker and loads the stored samples. Call {@link #updateTasks()}
     * after construction to start or stop sampling based on the SDK enabled state.
     *
     * @param context      context used for device info and storage
     * @param configStore config — only {@code isEnabled()} influences
     *                     whether sampling runs
     */
    public UsageTracker(Context context, ConfigStore configStore) {
        this.context = context;
        this.configStore = configStore;
        this.deviceInfo = new DeviceInfo(context);

        // These keys must match the ones used when saving, or stored history is not reloaded.
        this.memoryUsages = StorageUtils.loadList(context, "KEY_MEMORY_USAGES", MemoryUsage.class);
        this.appMemoryUsages = StorageUtils.loadList(context, "KEY_APP_MEMORY_USAGES", AppMemoryUsage.class);
        this.diskUsages = StorageUtils.loadList(context, "KEY_DISK_USAGES", DiskUsage.class);
        this.batteryUsages = StorageUtils.loadList(context, "KEY_BATTERY_USAGES", BatteryUsage.class);
        this.networkUsages = StorageUtils.loadList(context, "KEY_NETWORK_USAGES", NetworkUsage.class);
        this.orientations = StorageUtils.loadList(context, "KEY_ORIENTATIONS", Orientation.class);
    }
}
