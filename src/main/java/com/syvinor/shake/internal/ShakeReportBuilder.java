/*
 * Assembles a ShakeReport from device and SDK info, session metadata, tracked black-box events,
 * tags, activity history, attached files, the current view and the user. It also copies in the
 * type, data, cluster id and threads set on the builder beforehand. The setters return the builder
 * for chaining and keep their values across buildReport calls, so one instance repeats the same
 * settings until they are changed. setReportType must come before buildReport; the other settable
 * fields may stay null.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.ShakeInfo;
import com.syvinor.shake.internal.domain.models.ShakeReport;
import com.syvinor.shake.internal.domain.models.crash.CrashThread;
import com.syvinor.shake.internal.domain.models.deviceinfo.DeviceInfo;
import com.syvinor.shake.internal.utils.StringUtils;
import com.syvinor.shake.internal.utils.TimeUtils;
import com.syvinor.shake.report.ReportType;
import com.syvinor.shake.report.ShakeFile;
import com.syvinor.shake.report.ShakeReportData;

import java.util.ArrayList;
import java.util.List;

public class ShakeReportBuilder {

    private final ConfigStore configStore;
    private final ShakeInfo shakeInfo;
    private final DeviceInfo deviceInfo;
    private final UsageTracker blackBox;
    private final ActivityHistoryProvider activityHistory;
    private final CurrentViewProvider currentView;
    private final LocalFilesCollector localFiles;
    private final UserRepository userRepository;

    /**
     * Only its attached files are read; when null, no local files are set.
     */
    private ShakeReportData reportData;

    private ReportType reportType;

    /**
     * Passed into the report unchanged, null included.
     */
    private String clusterId;

    /**
     * Passed into the report unchanged, null included.
     */
    private List<CrashThread> threads;

    public ShakeReportBuilder(ConfigStore configStore, ShakeInfo shakeInfo, DeviceInfo deviceInfo, UsageTracker blackBox, ActivityHistoryProvider activityHistory, CurrentViewProvider currentView, LocalFilesCollector localFiles, UserRepository userRepository) {
        this.configStore = configStore;
        this.shakeInfo = shakeInfo;
        this.deviceInfo = deviceInfo;
        this.blackBox = blackBox;
        this.activityHistory = activityHistory;
        this.currentView = currentView;
        this.localFiles = localFiles;
        this.userRepository = userRepository;
    }

    public ShakeReportBuilder setReportType(ReportType reportType) {
        this.reportType = reportType;
        return this;
    }

    public ShakeReportBuilder setReportData(ShakeReportData reportData) {
        this.reportData = reportData;
        return this;
    }

    public ShakeReportBuilder setClusterId(String clusterId) {
        this.clusterId = clusterId;
        return this;
    }

    public ShakeReportBuilder setThreads(List<CrashThread> threads) {
        this.threads = threads;
        return this;
    }

    /**
     * Throws NullPointerException if setReportType was never called, since reportType is
     * dereferenced first.
     */
    public ShakeReport buildReport() {
        ShakeReport shakeReport = new ShakeReport();

        // Report type.
        shakeReport.setReportType(reportType.getValue());

        // Device info.
        shakeReport.setDevice(deviceInfo.getDevice());
        shakeReport.setOs(deviceInfo.getOS());
        shakeReport.setOsVersion(deviceInfo.getOSVersion());
        shakeReport.setBuildVersion(deviceInfo.getBuildVersion());
        shakeReport.setLocale(deviceInfo.getLocale());
        shakeReport.setTimezone(deviceInfo.getTimeZone());
        shakeReport.setAppVersion(deviceInfo.getAppVersion());
        shakeReport.setBatteryLevel(deviceInfo.getBatteryLevel());
        shakeReport.setBatteryStatus(deviceInfo.getBatteryStatus());
        shakeReport.setNfcStatus(deviceInfo.getNfcStatus());
        shakeReport.setFontScale(deviceInfo.getFontScale());
        shakeReport.setAvailableMemory(deviceInfo.getAvailableMemory());
        shakeReport.setUsedMemory(deviceInfo.getUsedMemory());
        shakeReport.setUsedAppMemory(deviceInfo.getAppUsedMemory());
        shakeReport.setUsedDiskSpace(deviceInfo.getUsedDiskSpace());
        shakeReport.setAvailableDiskSpace(deviceInfo.getAvailableDiskSpace());
        shakeReport.setOrientation(deviceInfo.getOrientation());
        shakeReport.setDensity(deviceInfo.getDensity());
        shakeReport.setScreenWidth(deviceInfo.getScreenWidth());
        shakeReport.setScreenHeight(deviceInfo.getScreenHeight());
        // The report's network name is the device SSID.
        shakeReport.setNetworkName(deviceInfo.getSSID());
        shakeReport.setNetworkType(deviceInfo.getNetworkType());
        shakeReport.setAuthentication(deviceInfo.getAuthentication());
        shakeReport.setPermissions(deviceInfo.getPermissions());
        // Low-power mode is taken from the device's power-save state.
        shakeReport.setLowPowerModeEnabled(deviceInfo.isPowerSaveModeEnabled());
        // The reported time is taken now, when the report is built.
        shakeReport.setIssueReportedTime(TimeUtils.getCurrentTime());

        // Shake info.
        shakeReport.setShakeAppVersion(shakeInfo.getVersionName());
        shakeReport.setPlatform(shakeInfo.getPlatform());

        // Metadata.
        shakeReport.setMetadata(ReportMetadata.getMetadata());

        // Threads.
        shakeReport.setThreads(threads);

        // Cluster id.
        shakeReport.setClusterId(clusterId);

        // Events tracked in black box.
        shakeReport.setBlackBox(blackBox.getBlackBox());

        // Tags.
        var tags = ShakeSession.getConfiguration().getTags();
        // Tags come from the session configuration; a null list becomes empty.
        if (tags == null) {
            tags = new ArrayList<String>();
        }
        // Copied into a new list, so later changes to the configuration's list do not alter this
        // report.
        shakeReport.setTags(new ArrayList<>(tags));

        // When history is disabled the field is left unset rather than set to an empty list.
        if (configStore.isActivityHistoryEnabled()) {
            // Activity history.
            shakeReport.setActivityHistory(activityHistory.getActivityHistory());
        }

        // Local files.
        if (reportData != null) {
            // Files are collected only when reportData and its attachedFiles are both non-null; an
            // empty list is still handed to the collector.
            List<ShakeFile> files = reportData.attachedFiles();
            if (files != null) {
                shakeReport.setLocalFiles(localFiles.collectLocalFiles(files));
            }
        }

        // Current view.
        var currentView = this.currentView.getCurrentView();
        // A view StringUtils.isEmpty rejects leaves the field unset.
        if (!StringUtils.isEmpty(currentView)) {
            shakeReport.setCurrentView(currentView);
        }

        // User id
        if (userRepository.getUser() != null) {
            // With no user, the field is left untouched; an empty user id is stored as null.
            var userId = userRepository.getUser().getUserId();
            shakeReport.setUserId(StringUtils.isEmpty(userId) ? null : userId);
        }

        return shakeReport;
    }
}
