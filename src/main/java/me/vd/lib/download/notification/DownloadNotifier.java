/*
 * Callback contract the download code uses to show and dismiss a task's notification and to record
 * a failure reason or video duration.
 */
package me.vd.lib.download.notification;

import me.vd.lib.download.model.task.AbstractDownloadTask;

public interface DownloadNotifier {

    void showDownloadNotification(AbstractDownloadTask downloadTask);

    void dismissDownloadNotification(AbstractDownloadTask downloadTask);

    void recordDownloadFailedWithReason(String reason);

    void recordVideoDuration(String duration);

}
