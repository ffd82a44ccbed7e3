/*
 * Keeps the main process's in-memory view of download tasks and owns the threads they run on.
 * bind() rebuilds the unfinished list from the task table. After that, tasks report their own
 * changes back through addTask, onTaskQueued and onTaskCompleted, which move a task object between
 * the unfinished list and the cache of complete ones. Tasks run through submit() on the worker
 * pool, and every delete ends in finishDelete, either on the housekeeping thread or on the worker
 * that was running the task. Both collections are concurrent, so the main thread can iterate them
 * while workers change them.
 */
package me.vd.lib.download.component;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import me.vd.lib.download.DownloadTask;
import me.vd.lib.download.core.DownloadTaskRegistry;
import me.vd.lib.download.database.DownloadTaskManager;
import me.vd.lib.download.model.task.AbstractDownloadTask;
import me.vd.lib.log.glog.GLog;
import me.vd.lib.vdutils.utils.CrashUtils;

/**
 * Holds the download tasks of the main process and runs them, at most MAX_RUNNING at a time.
 * "Bound" once DownloadTaskRegistry.initDownloadLib has loaded the stored tasks; the download work
 * runs in this process, so no Service is involved.
 */
public class BrowserDownloadManager {

    /**
     * Also the size of the worker pool: a fourth started task stays waiting in the pool's queue
     * until one of the three running tasks ends.
     */
    private static final int MAX_RUNNING = 3;

    /**
     * Created eagerly with the class, so getInstance never returns null and needs no lock.
     */
    private static final BrowserDownloadManager instance = new BrowserDownloadManager();

    public static BrowserDownloadManager getInstance() {
        return instance;
    }

    private final ExecutorService workers = Executors.newFixedThreadPool(MAX_RUNNING, new NamedThreadFactory("vd-download"));
    /**
     * One thread, so deletes run one after another and off the caller's thread.
     */
    private final ExecutorService housekeeping = Executors.newSingleThreadExecutor(new NamedThreadFactory("vd-download-delete"));

    /** Unfinished tasks, newest first. */
    private final List<AbstractDownloadTask> currentTasks = new CopyOnWriteArrayList<>();
    /** Complete tasks already handed out, by id, so one row keeps one task object. */
    private final Map<Long, AbstractDownloadTask> completedTasks = new ConcurrentHashMap<>();

    /**
     * Written only by bind(); volatile so that a listener set on another thread sees the result.
     */
    private volatile boolean bindSuccess;
    private volatile DownloadListener bindListener;

    private BrowserDownloadManager() {
    }

    /**
     * Loads the unfinished tasks of the task table. Tasks that were waiting or running when the
     * process ended come back paused.
     */
    public void bind() {
        // Clearing first lets a repeated bind replace the lists instead of adding to them.
        currentTasks.clear();
        completedTasks.clear();
        try {
            for (DownloadTask row : DownloadTaskManager.getInstance().queryAllNotCompleteTasks()) {
                // No worker survives a process restart, so such rows are saved as paused. Without
                // this, isActive would count them and they would look like downloads that never
                // progress.
                if (row.getDownload_status() == AbstractDownloadTask.STATUS_WAITING
                        || row.getDownload_status() == AbstractDownloadTask.STATUS_DOWNLOADING) {
                    row.setDownload_status(AbstractDownloadTask.STATUS_PAUSED);
                    DownloadTaskManager.getInstance().updateTask(row);
                }
                currentTasks.add(AbstractDownloadTask.create(row));
            }
            bindSuccess = true;
        } catch (RuntimeException e) {
            GLog.e("load download tasks failed: " + CrashUtils.getCrashReport(e));
            bindSuccess = false;
        }
        notifyBindListener();
    }

    public boolean isBindSuccess() {
        return bindSuccess;
    }

    /** The listener hears of the bind on the main thread, at once when already bound. */
    public void setOnServiceBindFinishListener(DownloadListener listener) {
        bindListener = listener;
        // If bind has not finished yet, bind() itself notifies the listener stored here.
        if (bindSuccess) {
            notifyBindListener();
        }
    }

    private void notifyBindListener() {
        // The listener and the result are read once here, so the posted callback reports the state
        // at posting time even if bind runs again.
        final DownloadListener listener = bindListener;
        if (listener == null) {
            return;
        }
        final boolean success = bindSuccess;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    listener.onBindSuccess();
                } else {
                    listener.onBindFailed();
                }
            }
        });
    }

    /** A snapshot of the unfinished tasks, newest first. */
    public List<AbstractDownloadTask> getCurrentDownloadList() {
        return new ArrayList<>(currentTasks);
    }

    /**
     * Complete tasks in DownloadTaskManager's order: COMPLETE_DOWNLOAD_QUERY_ORDER_TIME (1, newest
     * first) or COMPLETE_DOWNLOAD_QUERY_ORDER_FILE_TYPE (2, by type then name).
     */
    public List<AbstractDownloadTask> getCompletedDownloadTaskList(int order) {
        List<AbstractDownloadTask> result = new ArrayList<>();
        // Before a successful bind an empty list is returned without querying the table.
        if (!bindSuccess) {
            return result;
        }
        for (DownloadTask row : DownloadTaskManager.getInstance().queryAllCompletedTasks(order)) {
            AbstractDownloadTask task = completedTasks.get(row.getId());
            // A cached task is reused only while it wraps the very row object the query returns
            // now. Otherwise a new task is built over the returned row and replaces the cache
            // entry.
            if (task == null || task.getBrowserDownloadTaskModel() != row) {
                task = AbstractDownloadTask.create(row);
                completedTasks.put(row.getId(), task);
            }
            result.add(task);
        }
        return result;
    }

    /** Stops the task and removes it, its row and its files; listeners then get onDownloadDeleted. */
    public void deleteDownloadTask(final AbstractDownloadTask task) {
        if (task == null) {
            return;
        }
        // Removed from both collections first, so the task is gone from the next listing even
        // while its transfer is still stopping.
        currentTasks.remove(task);
        Long id = task.getID();
        if (id != null) {
            completedTasks.remove(id);
        }
        // True means no transfer is running, so files and rows are removed on the housekeeping
        // thread. False means the worker still in run() calls finishDelete itself when it stops.
        if (task.markDeleted()) {
            housekeeping.execute(new Runnable() {
                @Override
                public void run() {
                    finishDelete(task);
                }
            });
        }
    }

    /** Removes a stopped, deleted task's files and rows (on a background thread). */
    public void finishDelete(AbstractDownloadTask task) {
        // A failure while removing files or rows is logged and not rethrown, so the status change
        // and the deleted event below still happen.
        try {
            task.clearDownloadedData();
            Long id = task.getID();
            if (id != null) {
                DownloadTaskManager.getInstance().deleteSegments(id);
            }
            DownloadTaskManager.getInstance().delete(task.getBrowserDownloadTaskModel());
        } catch (RuntimeException e) {
            GLog.e("delete download task failed: " + CrashUtils.getCrashReport(e));
        }
        // The in-memory row is left failed, so isActive no longer counts this object wherever a
        // caller still holds it.
        task.getBrowserDownloadTaskModel().setDownload_status(AbstractDownloadTask.STATUS_FAILED);
        DownloadTaskRegistry.dispatch(DownloadTaskRegistry.EVENT_DELETED, task, null);
    }

    public boolean hasDownloadingTask() {
        for (AbstractDownloadTask task : currentTasks) {
            // isActive checks only the row status, so a task still waiting in the pool's queue
            // counts as downloading.
            if (isActive(task)) {
                return true;
            }
        }
        return false;
    }

    /** Bytes per second of all running tasks together. */
    public long getTotalDownloadSpeed() {
        long speed = 0;
        for (AbstractDownloadTask task : currentTasks) {
            // Tasks that are not running report 0, so summing all unfinished tasks adds up only
            // the running ones.
            speed += task.getDownloadSpeed();
        }
        return speed;
    }

    /** Mean progress (0..100) of the waiting and running tasks. */
    public int getTotalDownloadPregress() {
        float sum = 0;
        int count = 0;
        for (AbstractDownloadTask task : currentTasks) {
            if (isActive(task)) {
                sum += task.getPercentage();
                count++;
            }
        }
        // getPercentage is 0..1. For example, two active tasks at 0.25 and 0.75 give a sum of 1.0,
        // times 100, over 2, which is 50. With no active task the result is 0 and there is no
        // division.
        return count == 0 ? 0 : (int) (sum * 100 / count);
    }

    private static boolean isActive(AbstractDownloadTask task) {
        int status = task.getBrowserDownloadTaskModel().getDownload_status();
        return status == AbstractDownloadTask.STATUS_WAITING || status == AbstractDownloadTask.STATUS_DOWNLOADING;
    }

    /** The unfinished task for this source URL, if any. */
    public AbstractDownloadTask findUnfinishedTask(String url) {
        for (AbstractDownloadTask task : currentTasks) {
            // url must not be null; a task without a source URL simply does not match.
            if (url.equals(task.getDownloadUrl())) {
                return task;
            }
        }
        return null;
    }

    /** A task made by BrowserDownloader: listed first, and listeners get onDownloadCreated. */
    public void addTask(AbstractDownloadTask task) {
        // Index 0 keeps the unfinished list newest first.
        currentTasks.add(0, task);
        DownloadTaskRegistry.dispatch(DownloadTaskRegistry.EVENT_CREATED, task, null);
    }

    /** A (re)started task is listed as unfinished. */
    public void onTaskQueued(AbstractDownloadTask task) {
        Long id = task.getID();
        if (id != null) {
            completedTasks.remove(id);
        }
        // A paused task that is started again is already listed, and this check keeps it from
        // appearing twice. A complete task started again moves back from the cache to the front of
        // the list.
        if (!currentTasks.contains(task)) {
            currentTasks.add(0, task);
        }
    }

    /** A complete task leaves the unfinished list. */
    public void onTaskCompleted(AbstractDownloadTask task) {
        // Called by the worker after the complete row is saved and before the complete event is
        // posted, so listeners already see the task out of the unfinished list.
        currentTasks.remove(task);
        Long id = task.getID();
        if (id != null) {
            completedTasks.put(id, task);
        }
    }

    public Future<?> submit(Runnable task) {
        // The returned Future is what AbstractDownloadTask.pause and markDeleted cancel to drop a
        // task that has not begun.
        return workers.submit(task);
    }

    /**
     * Tells whether the download lib has finished loading its tasks.
     */
    public interface DownloadListener {
        void onBindSuccess();

        void onBindFailed();
    }

    /**
     * Names threads "vd-download-1", "vd-download-2" and so on. The threads are daemons, so the
     * pools never keep the VM from exiting.
     */
    private static final class NamedThreadFactory implements ThreadFactory {
        private final String name;
        private final AtomicInteger count = new AtomicInteger();

        NamedThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
