/*
 * Builds the logs and download folder paths once in init and hands them out through a static
 * instance. Every init call makes a new instance that replaces the old one. getInstance returns
 * null until init has run.
 */
package me.godap.lib.storage;

import android.content.Context;

import java.io.File;

/**
 * The app's folders on external storage (the app's own external files folder, or its internal
 * files folder where no external storage is mounted): logs and downloads, created on init.
 * Folder paths end with '/'.
 */
public final class StorageManager {

    private static StorageManager instance;

    private final String logDir;
    private final String downloadDir;

    private StorageManager(File root) {
        logDir = makeDir(new File(root, "logs"));
        downloadDir = makeDir(new File(root, "download"));
    }

    private static String makeDir(File dir) {
        dir.mkdirs();
        // The trailing slash lets callers append a file name directly, e.g. getLogDir() + name.
        return dir.getAbsolutePath() + "/";
    }

    public static synchronized StorageManager init(Context context) {
        // getExternalFilesDir(null) gives null when external storage is unavailable, hence the
        // fallback.
        File root = context.getExternalFilesDir(null);
        instance = new StorageManager(root != null ? root : context.getFilesDir());
        return instance;
    }

    public static StorageManager getInstance() {
        return instance;
    }

    public String getLogDir() {
        return logDir;
    }

    public String getDownloadDir() {
        return downloadDir;
    }

    /** Where downloads are saved, as shown to the user. */
    public String getDownloadLocation() {
        // Returns the same path as getDownloadDir.
        return downloadDir;
    }
}
