/*
 * Callbacks for each step of a download task's life: creation, waiting, start, progress, pause and
 * completion, plus rejection of the URL, failure and deletion. Each method takes the task
 * concerned; onDownloadFailed also carries the id and partial-file path to clear and the error. An
 * implementation must supply all nine methods, since none has a default body.
 */
package me.vd.lib.download.notification;

import me.vd.lib.download.model.task.AbstractDownloadTask;

/**
 * Task events, registered through DownloadTaskRegistry.registerDownloadTaskListener. Every call
 * arrives on the main thread.
 */
public interface DownloadEventCallback {

    /** A new task was added to the download list. */
    void onDownloadCreated(AbstractDownloadTask downloadTask);

    /** The task began transferring. */
    void onDownloadStart(AbstractDownloadTask downloadTask);

    /** The task is queued behind other running tasks. */
    void onDownloadWaiting(AbstractDownloadTask downloadTask);

    void onDownloadProgressUpdate(AbstractDownloadTask downloadTask);

    void onDownloadPaused(AbstractDownloadTask downloadTask);

    void onDownloadComplete(AbstractDownloadTask downloadTask);

    /** The task's URL is not a downloadable http(s) address. */
    void onDownloadInvalid(AbstractDownloadTask downloadTask);

    /**
     * The transfer stopped with an error; the partial file at taskPathToClear is kept so that a
     * later start can continue it.
     */
    void onDownloadFailed(AbstractDownloadTask downloadTask, int taskIdToClear, String taskPathToClear, Throwable e);

    /** The task, its row and its file were removed. */
    void onDownloadDeleted(AbstractDownloadTask downloadTask);
}
