/*
 * Stores a crash report through ReportSerializer in the app's private "crash" directory, and reads
 * it back from report.object there. The directory also holds the path for video.mp4, and a
 * sendVideo preference flag sits alongside. loadReport deletes the file after a successful read,
 * so a stored report is returned once. Every operation catches exceptions and logs them instead of
 * throwing.
 */
package com.syvinor.shake.internal;

import android.content.Context;

import com.syvinor.shake.internal.domain.models.ShakeReport;
import com.syvinor.shake.internal.utils.Logger;
import com.syvinor.shake.internal.utils.PreferenceUtils;

import java.io.File;

public class CrashReportStorage {

    private final Context context;
    private final ReportSerializer reportFileStore;

    public CrashReportStorage(Context context, ReportSerializer reportFileStore) {
        this.context = context;
        this.reportFileStore = reportFileStore;
    }

    public void saveReport(ShakeReport report) {
        try {
            // The serializer picks the file name inside the directory; loadReport and
            // hasCrashReport look for report.object.
            reportFileStore.exportReport(report, getCrashDir());
        } catch (Exception e) {
            Logger.log("Failed to set crash report.");
        }
    }

    public ShakeReport loadReport() {
        ShakeReport r = null;
        try {
            r = reportFileStore.loadReport(getCrashFile());
            // Deletion runs only when loadReport returned without throwing. A failed read keeps
            // the file and returns null.
            deleteCrashReport();
        } catch (Exception e) {
            Logger.log("Failed to set crash report.");
        }

        return r;
    }

    public boolean hasCrashReport() {
        try {
            // Only checks for the file's presence; a file that exists but cannot be read still
            // reports true here.
            return getCrashFile().exists();
        } catch (Exception e) {
            Logger.log("Failed to check crash presence.", e);
            return false;
        }
    }

    public void deleteCrashReport() {
        try {
            File crash = getCrashFile();
            if (crash.exists()) {
                crash.delete();
            }
        } catch (Exception e) {
            Logger.log("Failed to delete crash file", e);
        }
    }

    public boolean shouldSendVideo() {
        // Reads the same key setSendVideo writes. The value when it was never written depends on
        // PreferenceUtils.
        return PreferenceUtils.getBoolean(context, "sendVideo");
    }

    public void setSendVideo(boolean send) {
        PreferenceUtils.putBoolean(context, "sendVideo", send);
    }

    public File getCrashDir() {
        File dir = null;
        try {
            // getDir creates the directory when needed, so mkdirs usually has nothing to do. If
            // either call throws, null is returned.
            dir = context.getDir("crash", Context.MODE_PRIVATE);
            dir.mkdirs();
        } catch (Exception e) {
            Logger.log("Failed to get crash dir.", e);
        }

        return dir;
    }

    /**
     * Builds the path without touching the disk; callers check existence themselves.
     */
    public File getCrashFile() {
        try {
            return new File(getCrashDir(), "report.object");
        } catch (Exception e) {
            Logger.log("Failed to get crash file.", e);
            return null;
        }
    }

    public File getVideoFile() {
        try {
            return new File(getCrashDir(), "video.mp4");
        } catch (Exception e) {
            Logger.log("Failed to get recording file.", e);
            return null;
        }
    }
}
