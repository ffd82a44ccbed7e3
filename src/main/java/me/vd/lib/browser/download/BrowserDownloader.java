package me.vd.lib.browser.download;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import me.dt.libbase.mmkv.MmkvManager;
import me.vd.lib.download.DownloadTask;
import me.vd.lib.download.component.BrowserDownloadManager;
import me.vd.lib.download.core.DownloadTaskRegistry;
import me.vd.lib.download.database.DownloadTaskManager;
import me.vd.lib.download.model.task.AbstractDownloadTask;
import me.vd.lib.log.glog.GLog;
import okhttp3.Headers;
import okhttp3.HttpUrl;

/**
 * Turns a "download" click into a download task: names the file, picks the folder by media type,
 * stores the task row and starts it.
 */
public class BrowserDownloader {

    private static final String KEY_DOWNLOAD_COUNT = "KEY_DOWNLOAD_COUNT";

    /** File extension ↔ MIME type, for names and for sources that give no usable type. */
    private static final String[][] TYPES = {
            {"mp4", "video/mp4"}, {"webm", "video/webm"}, {"mkv", "video/x-matroska"}, {"mov", "video/quicktime"},
            {"3gp", "video/3gpp"}, {"mp3", "audio/mpeg"}, {"m4a", "audio/mp4"}, {"aac", "audio/aac"},
            {"wav", "audio/wav"}, {"ogg", "audio/ogg"}, {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"},
            {"png", "image/png"}, {"gif", "image/gif"}, {"webp", "image/webp"},
    };
    private static final String HLS_MIME = "application/vnd.apple.mpegurl";

    private static final BrowserDownloader instance = new BrowserDownloader();

    public static BrowserDownloader getInstance() {
        return instance;
    }

    private DownloadListener listener;

    private BrowserDownloader() {
    }

    public DownloadListener getListener() {
        return listener;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /** How many downloads were started on this device (kept across launches). */
    public int getDownloadCount() {
        return MmkvManager.getInstance().getInt(KEY_DOWNLOAD_COUNT);
    }

    /**
     * Downloads url into a file named after title. headers are the source's headers (response
     * headers of the header lookup, or the page's request headers): kept with the task, their
     * Content-Type / Content-Length describe the file, and the page's request headers among them
     * are sent with the download.
     */
    public boolean startDownloadTask(Context context, String url, String title, String pageUrl, Headers headers) {
        Headers source = headers == null ? new Headers.Builder().build() : headers;
        long length = 0;
        String contentLength = source.get("Content-Length");
        if (contentLength != null) {
            try {
                length = Long.parseLong(contentLength.trim());
            } catch (NumberFormatException ignored) {
                length = 0;
            }
        }
        return startTask(url, title, pageUrl, length, "", source, source.get("Content-Type"));
    }

    /**
     * Downloads url into fileName with the given request headers; length (0 when unknown) is the
     * expected size, key is stored with the task.
     */
    public boolean startDownloadTask(Context context, String url, String fileName, String siteUrl, long length,
                                     String key, Map<String, String> headerMap, String mimeType) {
        Headers.Builder builder = new Headers.Builder();
        if (headerMap != null) {
            for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                if (!TextUtils.isEmpty(entry.getKey()) && entry.getValue() != null) {
                    builder.addUnsafeNonAscii(entry.getKey(), entry.getValue());
                }
            }
        }
        return startTask(url, fileName, siteUrl, length, key, builder.build(), mimeType);
    }

    private boolean startTask(String url, String title, String pageUrl, long length, String key, Headers headers,
                              String mimeType) {
        BrowserDownloadManager manager = BrowserDownloadManager.getInstance();
        if (TextUtils.isEmpty(url) || !manager.isBindSuccess()) {
            GLog.e("startDownloadTask refused: url=" + url + " bound=" + manager.isBindSuccess());
            return false;
        }
        AbstractDownloadTask existing = manager.findUnfinishedTask(url);
        if (existing != null) {
            existing.start();
            notifyStart();
            return true;
        }

        String type = resolveMimeType(url, mimeType);
        int downloadType;
        String dir;
        if (type.startsWith("image")) {
            downloadType = 2;
            dir = DownloadTaskRegistry.getFileDownloadPath();
        } else if (type.startsWith("audio")) {
            downloadType = 4;
            dir = DownloadTaskRegistry.getAudioDownloadPath();
        } else {
            downloadType = 1;
            dir = DownloadTaskRegistry.getVideoDownloadPath();
        }
        new File(dir).mkdirs();
        String extension = extensionOf(type, url);
        String filename = uniqueFilename(dir, baseName(title, extension), extension);

        DownloadTask row = new DownloadTask(null, url, headers.toString(), pageUrl, dir + filename, filename, type,
                AbstractDownloadTask.STATUS_WAITING, downloadType, new Date(), Math.max(length, 0), 0, 0, key);
        DownloadTaskManager.getInstance().addTask(row);
        AbstractDownloadTask task = AbstractDownloadTask.create(row);
        manager.addTask(task);
        MmkvManager.getInstance().put(KEY_DOWNLOAD_COUNT, getDownloadCount() + 1);
        task.start();
        notifyStart();
        return true;
    }

    private void notifyStart() {
        DownloadListener current = listener;
        if (current != null) {
            current.onStartDownload();
        }
    }

    /** The given type without parameters; a missing or generic one is guessed from the URL. */
    private static String resolveMimeType(String url, String mimeType) {
        if (!TextUtils.isEmpty(mimeType)) {
            String type = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
            if (!type.isEmpty() && !type.equals("application/octet-stream")) {
                return type;
            }
        }
        if (AbstractDownloadTask.isHls(url, null)) {
            return HLS_MIME;
        }
        String urlExtension = urlExtension(url);
        for (String[] pair : TYPES) {
            if (pair[0].equals(urlExtension)) {
                return pair[1];
            }
        }
        return "video/mp4";
    }

    private static String extensionOf(String type, String url) {
        if (type.contains("mpegurl")) {
            return "mp4";
        }
        for (String[] pair : TYPES) {
            if (pair[1].equals(type)) {
                return pair[0];
            }
        }
        String urlExtension = urlExtension(url);
        return urlExtension.matches("[a-z0-9]{1,5}") ? urlExtension : "mp4";
    }

    private static String urlExtension(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        String path = httpUrl == null ? url : httpUrl.encodedPath();
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        return dot > slash ? path.substring(dot + 1).toLowerCase(Locale.US) : "";
    }

    /** The title without characters a file name can't hold and without the extension. */
    private static String baseName(String title, String extension) {
        String name = title == null ? "" : title.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_").trim();
        if (name.toLowerCase(Locale.US).endsWith("." + extension)) {
            name = name.substring(0, name.length() - extension.length() - 1);
        }
        if (name.length() > 80) {
            name = name.substring(0, 80);
        }
        return name.isEmpty() ? "video_" + System.currentTimeMillis() : name;
    }

    private static String uniqueFilename(String dir, String base, String extension) {
        String name = base + "." + extension;
        for (int i = 1; new File(dir + name).exists() || DownloadTaskManager.getInstance().isFilenameExist(name); i++) {
            name = base + "(" + i + ")." + extension;
        }
        return name;
    }

    public interface DownloadListener {
        /** A download was started (on the caller's thread, right after startDownloadTask). */
        void onStartDownload();
    }
}
