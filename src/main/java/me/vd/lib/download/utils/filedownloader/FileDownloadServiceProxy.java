/*
 * One process-wide counter shared by all download threads. Each write reports its size to
 * onBytesWritten, which sums bytes over a one-second window under the instance lock. Once the
 * window's sum reaches the limit set by setWriteControl, the caller sleeps outside the lock until
 * the window ends.
 */
package me.vd.lib.download.utils.filedownloader;

import java.io.InterruptedIOException;

/**
 * Holds the write limit that every running download obeys together (bytes per second, summed over
 * all tasks). The video player lowers it while it plays so that playback keeps the disk and network.
 */
public final class FileDownloadServiceProxy {

    private static final FileDownloadServiceProxy INSTANCE = new FileDownloadServiceProxy();

    public static FileDownloadServiceProxy getImpl() {
        return INSTANCE;
    }

    private volatile long writeLimit = 0;
    private long windowStart = 0;
    private long windowBytes = 0;

    private FileDownloadServiceProxy() {
    }

    /** Limits all download writes together to bytesPerSec; 0 or less removes the limit. */
    public void setWriteControl(long bytesPerSec) {
        writeLimit = bytesPerSec;
    }

    public void clearWriteControl() {
        writeLimit = 0;
    }

    /**
     * Called by a download after writing bytes: sleeps while the writes of the current second are
     * over the limit.
     */
    public void onBytesWritten(long bytes) throws InterruptedIOException {
        // Read once, so a limit changed mid-call can't split the check from the wait.
        long limit = writeLimit;
        if (limit <= 0) {
            return;
        }
        long waitMs;
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (now - windowStart >= 1000) {
                windowStart = now;
                windowBytes = 0;
            }
            windowBytes += bytes;
            // Example with a limit of 100000: 60000 bytes at t=0 open a window with no wait; 60000
            // more at t=200 reach 120000, so the writer sleeps 800 ms.
            waitMs = windowBytes >= limit ? windowStart + 1000 - now : 0;
        }
        if (waitMs > 0) {
            try {
                Thread.sleep(waitMs);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports it as an IOException, so the writing
                // loop stops as on any I/O error.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("download write throttle interrupted");
            }
        }
    }
}
