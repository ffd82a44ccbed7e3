/*
 * Persists download tasks and their segments through greenDAO DAOs taken once from the shared
 * session in DatabaseManager, offering inserts, updates, deletes, existence counts and list
 * queries. The single instance is built when the class initializes, so DatabaseManager.init must
 * have run before then, and a later re-init does not reach the DAOs already held here. Completed
 * and not-completed lists split tasks on download status 4, the status that
 * addToCompleteDownloadTask writes. Segments link to a task through their browser download id and
 * are deleted separately from the task row.
 */
package me.vd.lib.download.database;

import android.text.TextUtils;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import me.vd.lib.download.BrowserDownloadTaskDao;
import me.vd.lib.download.DaoSession;
import me.vd.lib.download.DownloadTask;
import me.vd.lib.download.DownloadTaskSegment;
import me.vd.lib.download.DownloadTaskSegmentDao;
import me.vd.lib.download.utils.FileTypeUtils;
import me.vd.lib.log.glog.GLog;
import me.vd.lib.vdutils.utils.CrashUtils;

public final class DownloadTaskManager {
    /**
     * Placed in source_url by addToCompleteDownloadTask to mark rows recorded for downloads made
     * elsewhere; source-URL lookups with this value find all of them.
     */
    public static final String DOWNLOAD_TASK_SOURCE_OTHER_MODULE = "DOWNLOAD_TASK_SOURCE_OTHER_MODULE";

    /**
     * Created eagerly on class initialization; the constructor reads the DAO session, which is
     * null until DatabaseManager.init runs, and would then throw.
     */
    private static DownloadTaskManager instance = new DownloadTaskManager();

    public static DownloadTaskManager getInstance() {
        return instance;
    }

    /**
     * Fixed for the life of the singleton; both come from the same session.
     */
    private BrowserDownloadTaskDao taskDao;
    private DownloadTaskSegmentDao segmentDao;

    private DownloadTaskManager() {
        DaoSession daoSession = DatabaseManager.getInstance().getDaoSession();
        taskDao = daoSession.getBrowserDownloadTaskDao();
        segmentDao = daoSession.getDownloadTaskSegmentDao();
    }

    public final void addTask(DownloadTask task) {
        taskDao.insert(task);
    }

    public final void addTaskSegment(DownloadTaskSegment segment) {
        segmentDao.insert(segment);
    }

    public final void updateTask(DownloadTask task) {
        taskDao.update(task);
    }

    public final void updateSegment(DownloadTaskSegment segment) {
        segmentDao.update(segment);
    }

    /**
     * Existence checks count matching rows rather than loading them; any count above zero gives
     * true, so duplicates also give true.
     */
    public final boolean isFilenameExist(String filename) {
        QueryBuilder<DownloadTask> queryBuilder = taskDao.queryBuilder();
        queryBuilder.where(BrowserDownloadTaskDao.Properties.Filename.eq(filename));
        long count = queryBuilder.buildCount().count();
        return count > 0;
    }

    public final boolean isSourceUrlExist(String sourceUrl) {
        QueryBuilder<DownloadTask> queryBuilder = taskDao.queryBuilder();
        queryBuilder.where(BrowserDownloadTaskDao.Properties.Source_url.eq(sourceUrl));
        long count = queryBuilder.buildCount().count();
        return count > 0;
    }

    /**
     * Null or empty page URLs give false without touching the database, unlike
     * getTasksWithOrigPageUrl, which queries with the value as given.
     */
    public final boolean isOrigPageUrlExist(String origPageUrl) {
        if (TextUtils.isEmpty(origPageUrl)) {
            return false;
        }
        QueryBuilder<DownloadTask> queryBuilder = taskDao.queryBuilder();
        queryBuilder.where(BrowserDownloadTaskDao.Properties.Orig_page_url.eq(origPageUrl));
        long count = queryBuilder.buildCount().count();
        return count > 0;
    }

    /**
     * Matches the stored header text with a LIKE pattern; SQLite's LIKE ignores ASCII case, so
     * "ETag: " also matches, but the single space after the colon is required.
     */
    public final boolean isSourceEtagExist(String sourceEtag) {
        QueryBuilder<DownloadTask> queryBuilder = taskDao.queryBuilder();
        queryBuilder.where(BrowserDownloadTaskDao.Properties.Source_headers.like("%Etag: " + sourceEtag + "%"));
        long count = queryBuilder.buildCount().count();
        return count > 0;
    }

    /**
     * Newest tasks first by create date; the built query is bound to the calling thread.
     */
    public final List<DownloadTask> queryAllNotCompleteTasks() {
        QueryBuilder<DownloadTask> queryBuilder = taskDao.queryBuilder();
        queryBuilder.where(BrowserDownloadTaskDao.Properties.Download_status.notEq(4));
        queryBuilder.orderDesc(BrowserDownloadTaskDao.Properties.Create_date);
        return queryBuilder.build().forCurrentThread().list();
    }

    public final boolean hasNotCompleteTask() {
        QueryBuilder<DownloadTask> queryBuilder = taskDao.queryBuilder();
        queryBuilder.where(BrowserDownloadTaskDao.Properties.Download_status.notEq(4));
        long count = queryBuilder.buildCount().count();
        return count > 0;
    }

    /**
     * Order codes for queryAllCompletedTasks; any other value returns status-4 tasks with no ORDER
     * BY, in whatever order the database yields.
     */
    public final static int COMPLETE_DOWNLOAD_QUERY_ORDER_TIME = 1;
    public final static int COMPLETE_DOWNLOAD_QUERY_ORDER_FILE_TYPE = 2;

    public final List<DownloadTask> queryAllCompletedTasks(int order) {
        QueryBuilder<DownloadTask> queryBuilder = taskDao.queryBuilder();
        queryBuilder.where(BrowserDownloadTaskDao.Properties.Download_status.eq(4));

        if (order == COMPLETE_DOWNLOAD_QUERY_ORDER_TIME) {
            queryBuilder.orderDesc(BrowserDownloadTaskDao.Properties.Create_date);
            return queryBuilder.build().forCurrentThread().list();
        }

        // Fetches sorted by raw file type, then re-sorts in memory; Collections.sort is stable, so
        // ties on both index and filename keep the SQL file-type order.
        if (order == COMPLETE_DOWNLOAD_QUERY_ORDER_FILE_TYPE) {
            queryBuilder.orderAsc(BrowserDownloadTaskDao.Properties.File_type);
            List<DownloadTask> tasks = queryBuilder.build().forCurrentThread().list();
            Collections.sort(tasks, new Comparator<DownloadTask>() {
                @Override
                public int compare(DownloadTask t1, DownloadTask t2) {
                    // The type order index overrides alphabetical type order. Within one index,
                    // tasks sort by filename, empty or missing names first.
                    int index1 = FileTypeUtils.getFileTypeOrderIndex(t1.getFile_type());
                    int index2 = FileTypeUtils.getFileTypeOrderIndex(t2.getFile_type());
                    if (index1 == index2) {
                        String filename = t1.getFilename();
                        if (TextUtils.isEmpty(filename)) {
                            return TextUtils.isEmpty(t2.getFilename()) ? 0 : -1;
                        }
                        // A null name on t2 compares as empty, so t1 named "b" against a nameless
                        // t2 gives a positive result and t2 sorts first.
                        return filename.compareTo(t2.getFilename() == null ? "" : t2.getFilename());
                    }
                    // Example: index 3 against index 1 gives 2, placing t2 first; lower indexes
                    // lead.
                    return index1 - index2;
                }
            });
            return tasks;
        }

        return queryBuilder.build().forCurrentThread().list();
    }

    public final boolean hasCompletedTask() {
        QueryBuilder<DownloadTask> queryBuilder = taskDao.queryBuilder();
        queryBuilder.where(BrowserDownloadTaskDao.Properties.Download_status.eq(4));
        long count = queryBuilder.buildCount().count();
        return count > 0;
    }

    /**
     * Segments belong to a task through browser_download_id; this only counts them.
     */
    public final boolean hasDownloadTaskSegments(long browserDownloadId) {
        QueryBuilder<DownloadTaskSegment> queryBuilder = segmentDao.queryBuilder();
        queryBuilder.where(DownloadTaskSegmentDao.Properties.Browser_download_id.eq(browserDownloadId));
        long count = queryBuilder.buildCount().count();
        return count > 0;
    }

    /**
     * Oldest segment first by create time, so callers see them in creation order.
     */
    public final List<DownloadTaskSegment> queryDownloadTaskSegmentList(long browserDownloadId) {
        QueryBuilder<DownloadTaskSegment> queryBuilder = segmentDao.queryBuilder();
        queryBuilder.where(DownloadTaskSegmentDao.Properties.Browser_download_id.eq(browserDownloadId));
        queryBuilder.orderAsc(DownloadTaskSegmentDao.Properties.Create_time);
        return queryBuilder.build().list();
    }

    public final List<DownloadTask> getTasksWithSourceUrl(String sourceUrl) {
        QueryBuilder<DownloadTask> queryBuilder = taskDao.queryBuilder();
        queryBuilder.where(BrowserDownloadTaskDao.Properties.Source_url.eq(sourceUrl));
        return queryBuilder.list();
    }

    public final List<DownloadTask> getTasksWithOrigPageUrl(String origPageUrl) {
        QueryBuilder<DownloadTask> queryBuilder = taskDao.queryBuilder();
        queryBuilder.where(BrowserDownloadTaskDao.Properties.Orig_page_url.eq(origPageUrl));
        return queryBuilder.list();
    }

    public final List<DownloadTask> getTasksWithSourceEtag(String sourceEtag) {
        QueryBuilder<DownloadTask> queryBuilder = taskDao.queryBuilder();
        queryBuilder.where(BrowserDownloadTaskDao.Properties.Source_headers.like("%Etag: " + sourceEtag + "%"));
        return queryBuilder.list();
    }

    /**
     * Deletes only the first task whose destination path matches; any further rows with that path
     * remain, and segments are left alone.
     */
    public final void delete(String path) {
        QueryBuilder<DownloadTask> queryBuilder = taskDao.queryBuilder();
        queryBuilder.where(BrowserDownloadTaskDao.Properties.Dest_path.eq(path));

        List<DownloadTask> list = queryBuilder.build().list();
        if (list == null || list.isEmpty()) {
            return;
        }
        DownloadTask task = list.get(0);
        taskDao.delete(task);
    }

    /**
     * Removes the task row only; segments are removed separately through deleteSegments.
     */
    public final void delete(DownloadTask task) {
        taskDao.delete(task);
    }

    public final void deleteSegments(long browserDownloadId) {
        // An id of zero is skipped, so segments stored with id zero are never removed here.
        if (browserDownloadId == 0) {
            return;
        }
        // Loads, then deletes each segment row one at a time rather than issuing a bulk delete.
        List<DownloadTaskSegment> segments = queryDownloadTaskSegmentList(browserDownloadId);
        for (DownloadTaskSegment segment : segments) {
            segmentDao.delete(segment);
        }
    }

    public final void addToCompleteDownloadTask(long mgrDownId, String filePath, String filename, String mimeType,
                                                Date createDate, long bytesTotal) {
            // mgrDownId is passed to the DownloadTask constructor; the row gets status 4 so it
            // appears in completed lists.
            DownloadTask task = new DownloadTask(mgrDownId);
            task.setSource_url(DOWNLOAD_TASK_SOURCE_OTHER_MODULE);
            task.setDest_path(filePath);
            task.setFilename(filename);
            task.setFile_type(mimeType);
            task.setDownload_status(4);
            task.setCreate_date(createDate);
            task.setBytes_total(bytesTotal);
        // Insert failures are logged with a crash report and swallowed, so the caller gets no
        // signal that the row was not stored.
        try {
            taskDao.insert(task);
        } catch (Exception e) {
            GLog.e("add complete download task exception: " + CrashUtils.getCrashReport(e));
        }
    }

    // key
    public final boolean isKeyExit(String key) {
        // Empty keys give false without a query; getTasksWithKey has no such guard.
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        QueryBuilder<DownloadTask> queryBuilder = taskDao.queryBuilder();
        queryBuilder.where(BrowserDownloadTaskDao.Properties.Key.eq(key));
        long count = queryBuilder.buildCount().count();
        return count > 0;
    }

    public final List<DownloadTask> getTasksWithKey(String key) {
        QueryBuilder<DownloadTask> queryBuilder = taskDao.queryBuilder();
        queryBuilder.where(BrowserDownloadTaskDao.Properties.Key.eq(key));
        return queryBuilder.list();
    }
}
