/*
 * Drives one download through its states for both task kinds. start() on any thread queues run()
 * on the manager's worker pool. run() marks the row downloading, calls the subclass's download(),
 * then picks the end state and posts one final event. pause() and markDeleted() only set flags and
 * cancel the live HTTP call; the worker notices through the failing call or checkStopped() and
 * ends, so the final state changes happen in run(). The lock on this object orders start, pause,
 * delete and both ends of run.
 */
package me.vd.lib.download.model.task;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Locale;
import java.util.concurrent.Future;

import me.vd.lib.download.DownloadTask;
import me.vd.lib.download.component.BrowserDownloadManager;
import me.vd.lib.download.core.DownloadTaskRegistry;
import me.vd.lib.download.database.DownloadTaskManager;
import me.vd.lib.download.utils.DownloadUtils;
import me.vd.lib.download.utils.filedownloader.FileDownloadServiceProxy;
import me.vd.lib.log.glog.GLog;
import me.vd.lib.vdutils.utils.CrashUtils;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One download, backed by its row in the task table. start() queues it on the download manager's
 * workers, pause() stops it and keeps what was fetched, so that the next start() continues.
 * Status (download_status): 0 waiting, 1 downloading, 2/3 paused, 4 complete, 5 failed.
 */
public abstract class AbstractDownloadTask implements Runnable {

    public static final int STATUS_WAITING = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_PAUSED = 2;
    public static final int STATUS_COMPLETE = 4;
    public static final int STATUS_FAILED = 5;

    /**
     * At most one progress event and one row write per 300 ms, and each speed window spans at
     * least this long.
     */
    private static final long PROGRESS_INTERVAL_MS = 300;

    /** Request headers of the page that are sent again with every request of the task. */
    private static final String[] SENT_HEADERS = {"User-Agent", "Referer", "Cookie", "Accept", "Accept-Language",
            "Origin", "Authorization"};

    protected final DownloadTask browserDownloadTaskModel;

    // guarded by this
    private Future<?> future;
    /**
     * Set when start() arrives while a pause is still stopping the worker; run() then calls
     * start() again after posting the paused event.
     */
    private boolean resumeRequested;

    /**
     * Read by the worker without the lock in checkStopped and execute, hence volatile. Set by
     * pause and markDeleted, and cleared only by start.
     */
    private volatile boolean pauseRequested;
    private volatile boolean deleted;
    /**
     * The HTTP call in flight, kept so that pause can cancel a blocked read from another thread.
     */
    private volatile Call currentCall;
    private volatile long downloadSpeed;
    private long speedWindowStart;
    private long speedWindowBytes;
    private long lastProgressTime;

    protected AbstractDownloadTask(DownloadTask model) {
        this.browserDownloadTaskModel = model;
    }

    /** A task object for a stored row: HLS for playlists, a plain file download otherwise. */
    public static AbstractDownloadTask create(DownloadTask model) {
        // For example, a row with file type "application/vnd.apple.mpegurl", or with a source URL
        // ending in ".m3u8", becomes an HLS task.
        if (isHls(model.getSource_url(), model.getFile_type())) {
            return new HLSDownloadTask(model);
        }
        return new FileDownloadTask(model);
    }

    public static boolean isHls(String url, String mimeType) {
        if (mimeType != null && mimeType.toLowerCase(Locale.US).contains("mpegurl")) {
            return true;
        }
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        // Only the path is tested, so a query such as "?token=1" after ".m3u8" still counts. A URL
        // that okhttp cannot parse is never HLS.
        return httpUrl != null && httpUrl.encodedPath().toLowerCase(Locale.US).endsWith(".m3u8");
    }

    public DownloadTask getBrowserDownloadTaskModel() {
        return browserDownloadTaskModel;
    }

    public Long getID() {
        return browserDownloadTaskModel.getId();
    }

    public String getDownloadUrl() {
        return browserDownloadTaskModel.getSource_url();
    }

    public String getOrigPageUrl() {
        return browserDownloadTaskModel.getOrig_page_url();
    }

    public String getCurrentFilePath() {
        return browserDownloadTaskModel.getDest_path();
    }

    public long getTotalBytes() {
        return browserDownloadTaskModel.getBytes_total();
    }

    /** Bytes per second over the last progress interval; 0 while not downloading. */
    public long getDownloadSpeed() {
        return downloadSpeed;
    }

    /** 0..1 */
    public float getPercentage() {
        if (browserDownloadTaskModel.getDownload_status() == STATUS_COMPLETE) {
            return 1f;
        }
        long total = browserDownloadTaskModel.getBytes_total();
        if (total <= 0) {
            return 0f;
        }
        // For example, 250 of 1000 bytes gives 0.25. An unknown total (0 or less) gives 0, and the
        // minimum caps at 1 a count that went past the stored total.
        return Math.min(1f, browserDownloadTaskModel.getBytes_transferred() / (float) total);
    }

    public int getTotalSegmentCount() {
        return 1;
    }

    public int getCompletedSegmentCount() {
        return browserDownloadTaskModel.getDownload_status() == STATUS_COMPLETE ? 1 : 0;
    }

    /**
     * Queues the task (waiting, then downloading). A paused or failed task continues from what it
     * has; a complete task is downloaded again from the start. Ignored while queued or running.
     */
    public void start() {
        BrowserDownloadManager manager = BrowserDownloadManager.getInstance();
        // submit() runs inside the lock, so a worker that starts at once blocks in run() until
        // future is assigned. Otherwise run() could clear future first and leave a stale one that
        // makes every later start() return early.
        synchronized (this) {
            if (deleted) {
                return;
            }
            // While queued or running, a second start does nothing, unless a pause is under way;
            // then the restart is deferred to the end of run().
            if (future != null) {
                // still stopping after a pause: start again once it has stopped
                if (pauseRequested) {
                    resumeRequested = true;
                }
                return;
            }
            pauseRequested = false;
            // Restarting a complete task deletes the old data first, so the transfer begins at
            // zero instead of resuming a finished file.
            if (browserDownloadTaskModel.getDownload_status() == STATUS_COMPLETE) {
                browserDownloadTaskModel.setBytes_transferred(0);
                clearDownloadedData();
            }
            browserDownloadTaskModel.setDownload_status(STATUS_WAITING);
            save();
            manager.onTaskQueued(this);
            // posted before the worker can post its start event
            DownloadTaskRegistry.dispatch(DownloadTaskRegistry.EVENT_WAITING, this, null);
            future = manager.submit(this);
        }
    }

    /**
     * Stops a queued or running task; the paused event follows once the transfer has stopped.
     */
    public void pause() {
        boolean pausedNow = false;
        synchronized (this) {
            if (future == null) {
                return;
            }
            pauseRequested = true;
            resumeRequested = false;
            Call call = currentCall;
            if (call != null) {
                call.cancel();
            }
            // never ran: a worker that has begun run() marked the task downloading (cancel(false)
            // succeeds on a running worker too)
            if (browserDownloadTaskModel.getDownload_status() != STATUS_DOWNLOADING && future.cancel(false)) {
                future = null;
                browserDownloadTaskModel.setDownload_status(STATUS_PAUSED);
                pausedNow = true;
            }
        }
        if (pausedNow) {
            save();
            DownloadTaskRegistry.dispatch(DownloadTaskRegistry.EVENT_PAUSED, this, null);
        }
    }

    /**
     * Marks the task deleted and stops it. Returns true when no transfer is running, so the caller
     * removes files and rows now; otherwise the worker does it when it stops.
     */
    public boolean markDeleted() {
        synchronized (this) {
            deleted = true;
            pauseRequested = true;
            resumeRequested = false;
            Call call = currentCall;
            if (call != null) {
                call.cancel();
            }
            // A downloading task, or one whose cancel fails, still has a worker that will call
            // finishDelete when run() ends, so the result is false. An idle task (no future) or a
            // cancelled queued one returns true.
            if (future != null && (browserDownloadTaskModel.getDownload_status() == STATUS_DOWNLOADING
                    || !future.cancel(false))) {
                return false;
            }
            future = null;
            return true;
        }
    }

    @Override
    public final void run() {
        boolean stoppedEarly;
        synchronized (this) {
            // paused or deleted after this worker was picked but before it began
            stoppedEarly = pauseRequested;
            if (!stoppedEarly) {
                browserDownloadTaskModel.setDownload_status(STATUS_DOWNLOADING);
            }
        }
        if (!stoppedEarly) {
            save();
            DownloadTaskRegistry.dispatch(DownloadTaskRegistry.EVENT_START, this, null);
        }

        // String.valueOf turns a null URL into "null", which does not parse, so a missing URL ends
        // as invalid instead of throwing here.
        boolean invalid = !stoppedEarly && HttpUrl.parse(String.valueOf(getDownloadUrl())) == null;
        // A run stopped before it began counts as an interrupted transfer, so the choice below
        // reports it paused or deleted.
        Throwable error = stoppedEarly ? new InterruptedIOException("download paused") : null;
        if (!stoppedEarly && !invalid) {
            speedWindowStart = System.currentTimeMillis();
            speedWindowBytes = 0;
            // Zero makes the first write send a progress event at once.
            lastProgressTime = 0;
            try {
                download();
            } catch (Throwable t) {
                // Any throwable, including runtime errors from subclasses, becomes the run's
                // error, so the task never stays marked downloading.
                error = t;
            }
        }

        int event;
        boolean restart = false;
        synchronized (this) {
            // future is cleared under the lock, so a start() after this point queues a fresh run;
            // a start() before it only sets resumeRequested.
            future = null;
            currentCall = null;
            downloadSpeed = 0;
            // The order settles ties. Deleted wins over everything. A download() that returned has
            // no error, so a pause that arrives after it finished still ends complete.
            if (deleted) {
                event = DownloadTaskRegistry.EVENT_DELETED;
            } else if (invalid) {
                browserDownloadTaskModel.setDownload_status(STATUS_FAILED);
                event = DownloadTaskRegistry.EVENT_INVALID;
            } else if (error == null) {
                browserDownloadTaskModel.setDownload_status(STATUS_COMPLETE);
                event = DownloadTaskRegistry.EVENT_COMPLETE;
            } else if (pauseRequested) {
                browserDownloadTaskModel.setDownload_status(STATUS_PAUSED);
                event = DownloadTaskRegistry.EVENT_PAUSED;
                restart = resumeRequested;
                resumeRequested = false;
            } else {
                browserDownloadTaskModel.setDownload_status(STATUS_FAILED);
                event = DownloadTaskRegistry.EVENT_FAILED;
            }
        }
        if (event == DownloadTaskRegistry.EVENT_DELETED) {
            // finishDelete removes files and rows and posts the deleted event. Returning here
            // skips save(), so the row is not written back after its removal.
            BrowserDownloadManager.getInstance().finishDelete(this);
            return;
        }
        if (error != null && event == DownloadTaskRegistry.EVENT_FAILED) {
            GLog.e("download failed " + getDownloadUrl() + ": " + CrashUtils.getCrashReport(error));
        }
        save();
        if (event == DownloadTaskRegistry.EVENT_COMPLETE) {
            BrowserDownloadManager.getInstance().onTaskCompleted(this);
        }
        DownloadTaskRegistry.dispatch(event, this, error);
        if (restart) {
            // Called after the paused event is posted, so listeners get paused, then waiting
            // again.
            start();
        }
    }

    /** Transfers the data on a worker thread; returns normally only when the file is complete. */
    protected abstract void download() throws IOException;

    /** Removes what was downloaded (before a fresh start of a complete task, or on delete). */
    public abstract void clearDownloadedData();

    /** Writes the task row. */
    protected final void save() {
        // A failed write is logged and swallowed, so a database error never stops a transfer or
        // hides its final event.
        try {
            DownloadTaskManager.getInstance().updateTask(browserDownloadTaskModel);
        } catch (RuntimeException e) {
            GLog.e("update download task failed: " + CrashUtils.getCrashReport(e));
        }
    }

    /** Throws when a pause or delete asked the transfer to stop. */
    protected final void checkStopped() throws InterruptedIOException {
        if (pauseRequested) {
            throw new InterruptedIOException("download paused");
        }
    }

    /**
     * Runs one request of the task, with the page's request headers. The call can be cancelled by
     * pause(). The caller closes the response.
     */
    protected final Response execute(String url, long rangeStart) throws IOException {
        // Checked before building the request, so a pause that came between requests stops without
        // another round trip.
        checkStopped();
        Request.Builder builder = new Request.Builder().url(url).headers(requestHeaders());
        if (rangeStart > 0) {
            // For example, rangeStart 4096 sends "Range: bytes=4096-"; 0 asks for the whole
            // resource.
            builder.header("Range", "bytes=" + rangeStart + "-");
        }
        Call call = DownloadUtils.getHttpClient().newCall(builder.build());
        currentCall = call;
        // A pause between checkStopped and storing currentCall could not cancel this call.
        // Checking again after storing it cancels the call, so execute throws instead of starting
        // a transfer after the pause.
        if (pauseRequested) {
            call.cancel();
        }
        return call.execute();
    }

    private Headers requestHeaders() {
        Headers.Builder builder = new Headers.Builder();
        String stored = browserDownloadTaskModel.getSource_headers();
        if (!TextUtils.isEmpty(stored)) {
            for (String line : stored.split("\n")) {
                int colon = line.indexOf(':');
                if (colon <= 0) {
                    continue;
                }
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                for (String sent : SENT_HEADERS) {
                    if (sent.equalsIgnoreCase(name)) {
                        // Unlike add, addUnsafeNonAscii accepts values with non-ASCII characters
                        // instead of throwing.
                        builder.addUnsafeNonAscii(sent, value);
                    }
                }
            }
        }
        String page = getOrigPageUrl();
        // The page URL stands in as Referer only when none was stored and okhttp can parse it.
        if (builder.get("Referer") == null && page != null && HttpUrl.parse(page) != null) {
            builder.add("Referer", page);
        }
        return builder.build();
    }

    /**
     * Counts bytes written: obeys the shared write limit, keeps the speed and sends a progress
     * event (and writes the row) at most every PROGRESS_INTERVAL_MS.
     */
    protected final void onBytesWritten(long bytes) throws IOException {
        FileDownloadServiceProxy.getImpl().onBytesWritten(bytes);
        speedWindowBytes += bytes;
        long now = System.currentTimeMillis();
        long elapsed = now - speedWindowStart;
        if (elapsed >= PROGRESS_INTERVAL_MS) {
            // For example, 150000 bytes over 300 ms gives 150000 × 1000 / 300 = 500000 bytes per
            // second; the window then starts again.
            downloadSpeed = speedWindowBytes * 1000 / elapsed;
            speedWindowStart = now;
            speedWindowBytes = 0;
        }
        if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
            lastProgressTime = now;
            save();
            DownloadTaskRegistry.dispatch(DownloadTaskRegistry.EVENT_PROGRESS, this, null);
        }
        // Checked after every write, so a pause stops the copy loop even while the stream still
        // hands out buffered bytes.
        checkStopped();
    }
}
