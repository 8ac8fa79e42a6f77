/*
 * Copies a report's screenshot, video and attachment files into a cache directory, points the
 * report at those copies, and writes the report there with Java serialization as report.object.
 * loadReport reads such a file back. Both directions log failures instead of throwing, so callers
 * see either a null report or a file that may not have been written.
 */
package com.syvinor.shake.internal;

import android.text.TextUtils;

import com.syvinor.shake.internal.domain.models.ShakeReport;
import com.syvinor.shake.internal.utils.FileUtils;
import com.syvinor.shake.internal.utils.Logger;
import com.syvinor.shake.report.ShakeFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ReportSerializer {

    /**
     * Returns null after logging when the file is missing, unreadable or holds an incompatible
     * class.
     */
    private ShakeReport readReport(File reportFile) {
        ShakeReport report = null;
        try (FileInputStream fis = new FileInputStream(reportFile);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            report = (ShakeReport) ois.readObject();

        } catch (Exception e) {
            Logger.error("Failed to deserialize report", e);
        }
        return report;
    }

    /**
     * Mutates the given report so that its screenshot, video and attachment paths end up pointing
     * into cacheDir. Because the target names are fixed, a second export into the same directory
     * overwrites the first.
     */
    public File exportReport(ShakeReport report, File cacheDir) {
        // Screenshot
        if (!TextUtils.isEmpty(report.getLocalScreenshot())) {
            var originalScreenshot = new File(report.getLocalScreenshot());
            var screenshot = new File(cacheDir, "screenshot.jpeg");

            FileUtils.copyFile(originalScreenshot, screenshot, false);
            report.setLocalScreenshot(screenshot.getAbsolutePath());
        }

        // Video
        if (!TextUtils.isEmpty(report.getLocalVideo())) {
            var originalVideo = new File(report.getLocalVideo());
            var video = new File(cacheDir, "video.mp4");

            FileUtils.copyFile(originalVideo, video, false);
            report.setLocalVideo(video.getAbsolutePath());
        }

        // Attachments
        List<ShakeFile> originalAttachments = report.getLocalFiles();
        List<ShakeFile> attachments = new ArrayList<>(report.getLocalFiles());
        for (int i = 0; i < originalAttachments.size(); i++) {
            var originalAttachment = originalAttachments.get(i);
            var originalAttachmentFile = originalAttachment.getFile();

            String extension = FileUtils.getExtension(originalAttachmentFile);
            // For example, a ShakeFile named log whose file has extension txt becomes
            // cacheDir/log.txt.
            File attachmentFile = new File(cacheDir, originalAttachment.getName() + "." + extension);

            if (originalAttachment.exists()) {
                FileUtils.copyFile(originalAttachmentFile, attachmentFile, false);
                originalAttachment.setFile(attachmentFile);
            } else {
                attachments.remove(originalAttachment);
            }
        }

        // Report
        var reportObj = new File(cacheDir, "report.object");
        // Write failures are only logged, so the returned file may be absent or partial.
        writeReport(reportObj, report);
        return reportObj;
    }

    private void writeReport(File reportFile, ShakeReport report) {
        try (FileOutputStream fos = new FileOutputStream(reportFile);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(report);

        } catch (Exception e) {
            Logger.error("Failed to serialize report", e);
        }
    }

    /**
     * Public entry point with the same null-on-failure contract as readReport.
     */
    public ShakeReport loadReport(File reportFile) {
        return readReport(reportFile);
    }


}
