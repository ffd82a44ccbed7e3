/*
 * Shared entry point of the library. initDownloadLib must run first: it opens the database that
 * the download manager and the tasks query, and it resets the three download folders. Tasks and
 * the manager report every state change through dispatch(), which turns one event code into the
 * matching DownloadEventCallback method. Delivery is always on the main thread, so listeners need
 * no locking of their own.
 */
package me.vd.lib.download.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.vd.lib.download.component.BrowserDownloadManager;
import me.vd.lib.download.database.DatabaseManager;
import me.vd.lib.download.model.task.AbstractDownloadTask;
import me.vd.lib.download.notification.DownloadEventCallback;
import me.vd.lib.log.glog.GLog;

/**
 * Entry of the download library: opens the task database, keeps the download folders and hands
 * task events to the registered listeners, always on the main thread.
 */
public final class DownloadTaskRegistry {

    public static final int EVENT_CREATED = 0;
    public static final int EVENT_START = 1;
    public static final int EVENT_WAITING = 2;
    public static final int EVENT_PROGRESS = 3;
    public static final int EVENT_PAUSED = 4;
    public static final int EVENT_COMPLETE = 5;
    public static final int EVENT_INVALID = 6;
    public static final int EVENT_FAILED = 7;
    public static final int EVENT_DELETED = 8;

    /**
     * Copy-on-write, so registering or removing a listener while an event is being delivered
     * neither throws nor disturbs that loop.
     */
    private static final List<DownloadEventCallback> listeners = new CopyOnWriteArrayList<>();

    /**
     * volatile so that a folder set on the main thread is seen by the worker threads that build
     * file paths.
     */
    private static volatile String videoDownloadPath;
    private static volatile String fileDownloadPath;
    private static volatile String audioDownloadPath;

    private DownloadTaskRegistry() {
    }

    /**
     * Opens the task database in every process. In the main process the download manager also
     * loads the unfinished tasks and reports itself bound. Default folders lie under the app's
     * files folder until the set*DownloadPath calls replace them.
     */
    public static void initDownloadLib(Context context, boolean isMainProcess) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        GLog.i("initDownloadLib mainProcess=" + isMainProcess);
        DatabaseManager.init(appContext);
        // With files folder F, the video folder becomes F/download/video/. Every call resets all
        // three folders, so set*DownloadPath calls made before this one are lost.
        String base = new File(appContext.getFilesDir(), "download").getAbsolutePath() + "/";
        videoDownloadPath = base + "video/";
        fileDownloadPath = base + "picture/";
        audioDownloadPath = base + "audio/";
        // Other processes only open the database; they never load tasks or report a bind.
        if (isMainProcess) {
            BrowserDownloadManager.getInstance().bind();
        }
    }

    public static String getVideoDownloadPath() {
        return videoDownloadPath;
    }

    public static void setVideoDownloadPath(String path) {
        videoDownloadPath = withSlash(path);
    }

    public static String getFileDownloadPath() {
        return fileDownloadPath;
    }

    public static void setFileDownloadPath(String path) {
        fileDownloadPath = withSlash(path);
    }

    public static String getAudioDownloadPath() {
        return audioDownloadPath;
    }

    public static void setAudioDownloadPath(String path) {
        audioDownloadPath = withSlash(path);
    }

    private static String withSlash(String path) {
        // Keeps a trailing slash so callers can append a file name: "/sdcard/Movies" becomes
        // "/sdcard/Movies/". A null path throws here.
        return path.endsWith("/") ? path : path + "/";
    }

    public static void registerDownloadTaskListener(DownloadEventCallback callback) {
        // Null and an already registered callback (by equals) are ignored, so one callback never
        // hears an event twice.
        if (callback != null && !listeners.contains(callback)) {
            listeners.add(callback);
        }
    }

    public static void unregisterDownloadTaskListener(DownloadEventCallback callback) {
        listeners.remove(callback);
    }

    /**
     * Posts one event to every listener registered when it runs on the main thread.
     */
    public static void dispatch(final int event, final AbstractDownloadTask task, final Throwable error) {
        // Posts to the main looper run in the order they were made. AbstractDownloadTask.start
        // relies on this so that its waiting event reaches listeners before the worker's start
        // event.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Listeners are read when the post runs, not when dispatch is called, so one
                // registered in between still gets the event.
                for (DownloadEventCallback callback : listeners) {
                    deliver(callback, event, task, error);
                }
            }
        });
    }

    private static void deliver(DownloadEventCallback callback, int event, AbstractDownloadTask task, Throwable error) {
        switch (event) {
            case EVENT_CREATED:
                callback.onDownloadCreated(task);
                break;
            case EVENT_START:
                callback.onDownloadStart(task);
                break;
            case EVENT_WAITING:
                callback.onDownloadWaiting(task);
                break;
            case EVENT_PROGRESS:
                callback.onDownloadProgressUpdate(task);
                break;
            case EVENT_PAUSED:
                callback.onDownloadPaused(task);
                break;
            case EVENT_COMPLETE:
                callback.onDownloadComplete(task);
                break;
            case EVENT_INVALID:
                callback.onDownloadInvalid(task);
                break;
            case EVENT_FAILED:
                // A task not yet saved has no id and reports 0.
                Long id = task.getID();
                callback.onDownloadFailed(task, id == null ? 0 : id.intValue(), task.getCurrentFilePath(), error);
                break;
            case EVENT_DELETED:
                callback.onDownloadDeleted(task);
                break;
            // Unknown event codes are dropped without a call.
            default:
                break;
        }
    }
}
