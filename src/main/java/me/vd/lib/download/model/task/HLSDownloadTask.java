/*
 * Turns an HLS playlist into one file in three stages, with progress kept in segment rows. The
 * playlist is parsed once into stored rows. Each segment not yet complete is fetched into its own
 * file. All segment files are then joined into dest_path, and the rows and folder are dropped.
 * Because rows and files survive a pause, a later run skips the playlist request and every segment
 * already on disk. Progress is counted in segments, since the total size is only known after the
 * join.
 */
package me.vd.lib.download.model.task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.vd.lib.download.DownloadTask;
import me.vd.lib.download.DownloadTaskSegment;
import me.vd.lib.download.database.DownloadTaskManager;
import okhttp3.HttpUrl;
import okhttp3.Response;

/**
 * An HLS download: the playlist (a master playlist leads to its highest-bandwidth variant) is read
 * into segment rows, each segment is fetched into a folder beside the target file, and the
 * segments are joined in playlist order into dest_path. Fetched segments survive a pause.
 */
public class HLSDownloadTask extends AbstractDownloadTask {

    /**
     * The lookbehind skips AVERAGE-BANDWIDTH: in
     * "#EXT-X-STREAM-INF:AVERAGE-BANDWIDTH=900,BANDWIDTH=1200" it matches only 1200.
     */
    private static final Pattern BANDWIDTH = Pattern.compile("(?<![-A-Z])BANDWIDTH=(\\d+)");

    private volatile int totalSegmentCount;
    private volatile int completedSegmentCount;

    public HLSDownloadTask(DownloadTask model) {
        super(model);
        // Counting the stored rows lets a paused task show its progress before it runs again. A
        // task without a row id, or one already complete, skips the query.
        if (model.getId() != null && model.getDownload_status() != STATUS_COMPLETE) {
            List<DownloadTaskSegment> segments = DownloadTaskManager.getInstance().queryDownloadTaskSegmentList(model.getId());
            totalSegmentCount = segments.size();
            for (DownloadTaskSegment segment : segments) {
                if (segment.getDownload_status() == STATUS_COMPLETE) {
                    completedSegmentCount++;
                }
            }
        }
    }

    @Override
    public int getTotalSegmentCount() {
        return totalSegmentCount;
    }

    @Override
    public int getCompletedSegmentCount() {
        return completedSegmentCount;
    }

    @Override
    public float getPercentage() {
        if (browserDownloadTaskModel.getDownload_status() == STATUS_COMPLETE) {
            return 1f;
        }
        int total = totalSegmentCount;
        // For example, 12 of 48 segments gives 0.25. Before the playlist is read both counts are
        // 0, and so is the result.
        return total <= 0 ? 0f : completedSegmentCount / (float) total;
    }

    private File segmentDir() {
        return new File(browserDownloadTaskModel.getDest_path() + ".segments");
    }

    @Override
    protected void download() throws IOException {
        DownloadTask model = browserDownloadTaskModel;
        DownloadTaskManager manager = DownloadTaskManager.getInstance();
        // Unboxed, so the task must have a saved row before download runs.
        long id = model.getId();
        File dir = segmentDir();
        dir.mkdirs();

        // Existing rows mean the playlist was read in an earlier run, so it is not requested
        // again.
        List<DownloadTaskSegment> segments = manager.queryDownloadTaskSegmentList(id);
        if (segments.isEmpty()) {
            segments = loadPlaylist(id, dir);
        }
        totalSegmentCount = segments.size();
        int done = 0;
        long transferred = 0;
        for (DownloadTaskSegment segment : segments) {
            // A row marked complete whose file is gone is not counted and is fetched again below.
            if (segment.getDownload_status() == STATUS_COMPLETE && new File(segment.getDest_path()).exists()) {
                done++;
                transferred += segment.getBytes_total();
            }
        }
        completedSegmentCount = done;
        // Transferred restarts from the sizes of the kept segments, and fetchSegment adds to it as
        // it writes.
        model.setBytes_transferred(transferred);

        for (DownloadTaskSegment segment : segments) {
            File part = new File(segment.getDest_path());
            if (segment.getDownload_status() == STATUS_COMPLETE && part.exists()) {
                continue;
            }
            fetchSegment(segment.getUrl(), part);
            // A row is marked complete only after its file is fully written, so a pause
            // mid-segment leaves it pending, and the segment is fetched whole next time.
            segment.setDownload_status(STATUS_COMPLETE);
            segment.setBytes_total(part.length());
            manager.updateSegment(segment);
            completedSegmentCount++;
        }

        File target = new File(model.getDest_path());
        // The target is written fresh, not appended, one segment after another in list order.
        try (OutputStream out = new FileOutputStream(target, false)) {
            byte[] buffer = new byte[8192];
            for (DownloadTaskSegment segment : segments) {
                try (InputStream in = new FileInputStream(segment.getDest_path())) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
        model.setBytes_total(target.length());
        model.setBytes_transferred(target.length());
        // Rows and folder are removed only after the join succeeds; an exception before this
        // leaves them for the next run.
        manager.deleteSegments(id);
        deleteDir(dir);
    }

    private void fetchSegment(String url, File part) throws IOException {
        // Always the whole segment (no Range), written over any partial file left by a stopped
        // run.
        try (Response response = execute(url, 0)) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for segment " + url);
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part, false)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    browserDownloadTaskModel.setBytes_transferred(browserDownloadTaskModel.getBytes_transferred() + read);
                    onBytesWritten(read);
                }
            }
        }
    }

    /** Reads the playlist and stores one segment row per media segment, in playlist order. */
    private List<DownloadTaskSegment> loadPlaylist(long id, File dir) throws IOException {
        Playlist playlist = fetchPlaylist(browserDownloadTaskModel.getSource_url());
        // A master playlist lists variants but no media segments; only then is the
        // highest-bandwidth variant fetched, once. A playlist that lists segments is used as it
        // is.
        if (playlist.segmentUrls.isEmpty() && playlist.bestVariant != null) {
            playlist = fetchPlaylist(playlist.bestVariant);
        }
        if (playlist.segmentUrls.isEmpty()) {
            throw new IOException("playlist without media segments: " + browserDownloadTaskModel.getSource_url());
        }
        // Stored in milliseconds: three segments of 6.006 s give 18.018 s, stored as 18018.
        browserDownloadTaskModel.setTotal_time(Math.round(playlist.durationSeconds * 1000));
        List<DownloadTaskSegment> segments = new ArrayList<>();
        for (int i = 0; i < playlist.segmentUrls.size(); i++) {
            // Segment files are named by index inside "<dest_path>.segments", such as 0.ts and
            // 1.ts. Each row is stored at once, so a pause after this point keeps the list.
            DownloadTaskSegment segment = new DownloadTaskSegment(null, id, playlist.segmentUrls.get(i),
                    new File(dir, i + ".ts").getAbsolutePath(), 0, 0, i);
            DownloadTaskManager.getInstance().addTaskSegment(segment);
            segments.add(segment);
        }
        return segments;
    }

    private Playlist fetchPlaylist(String url) throws IOException {
        String text;
        HttpUrl base;
        try (Response response = execute(url, 0)) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for playlist " + url);
            }
            base = response.request().url();
            text = response.body().string();
        }
        Playlist playlist = new Playlist();
        boolean variantNext = false;
        long bandwidth = 0;
        long bestBandwidth = -1;
        for (String raw : text.split("\\r?\\n")) {
            String line = raw.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                variantNext = true;
                Matcher matcher = BANDWIDTH.matcher(line);
                // A variant without BANDWIDTH counts as 0, which still beats the starting -1, so a
                // lone variant is always chosen.
                bandwidth = matcher.find() ? Long.parseLong(matcher.group(1)) : 0;
                continue;
            }
            if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                // "#EXTINF:6.006,title" gives "6.006"; without a comma, the rest of the line is
                // used.
                String value = line.substring("#EXTINF:".length(), comma < 0 ? line.length() : comma).trim();
                try {
                    playlist.durationSeconds += Double.parseDouble(value);
                } catch (NumberFormatException ignored) {
                    // a malformed duration only leaves the total time short
                }
                continue;
            }
            // Other tags carry nothing this parser uses.
            if (line.startsWith("#")) {
                continue;
            }
            HttpUrl resolved = base.resolve(line);
            if (resolved == null) {
                continue;
            }
            // The first URI after #EXT-X-STREAM-INF is a variant, not a segment. The test is
            // strict, so of two variants with equal bandwidth the earlier is kept.
            if (variantNext) {
                variantNext = false;
                if (bandwidth > bestBandwidth) {
                    bestBandwidth = bandwidth;
                    playlist.bestVariant = resolved.toString();
                }
            } else {
                playlist.segmentUrls.add(resolved.toString());
            }
        }
        return playlist;
    }

    @Override
    public void clearDownloadedData() {
        new File(browserDownloadTaskModel.getDest_path()).delete();
        deleteDir(segmentDir());
        Long id = browserDownloadTaskModel.getId();
        if (id != null) {
            DownloadTaskManager.getInstance().deleteSegments(id);
        }
        // Counts are reset too, so the next run starts again from the playlist.
        totalSegmentCount = 0;
        completedSegmentCount = 0;
    }

    private static void deleteDir(File dir) {
        // Goes one level deep only: the segment folder holds plain files, and they are deleted
        // before the folder itself.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }

    private static final class Playlist {
        final List<String> segmentUrls = new ArrayList<>();
        double durationSeconds;
        String bestVariant;
    }
}
