/*
 * Small file helpers for the download code. A MIME type is ranked for sorting by lower-casing it
 * and testing its prefix. Whole text files are read into a String or written from one in UTF-8.
 * Read and write failures are logged through GLog and reported only as null, or not at all.
 */
package me.vd.lib.download.utils;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import me.vd.lib.log.glog.GLog;

public final class FileTypeUtils {

    private FileTypeUtils() {
    }

    /**
     * Order of a MIME type in the "by file type" list: video (HLS playlists included) 0, picture 1,
     * audio 2, anything else 3. The same order as the files tabs.
     */
    public static int getFileTypeOrderIndex(String fileType) {
        if (TextUtils.isEmpty(fileType)) {
            return 3;
        }
        // Locale.US keeps lower-casing independent of the device language. For example,
        // "application/vnd.apple.mpegURL" matches mpegurl and ranks 0, while "IMAGE/PNG" ranks 1.
        String type = fileType.toLowerCase(Locale.US);
        if (type.startsWith("video") || type.contains("mpegurl")) {
            return 0;
        }
        if (type.startsWith("image")) {
            return 1;
        }
        if (type.startsWith("audio")) {
            return 2;
        }
        return 3;
    }

    /**
     * The file's whole text, or null when it does not exist or cannot be read.
     */
    public static String readFromFileUTF8(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        // The whole file is buffered in memory before decoding; try-with-resources closes the
        // stream on every path.
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            GLog.e("read file failed: " + path + " " + e);
            return null;
        }
    }

    /**
     * Replaces the file's content with the text (UTF-8), creating missing parent folders.
     */
    public static void writeToFile(String content, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // false truncates rather than appends, and null content leaves an empty file. A failed
        // mkdirs surfaces here as an IOException that is only logged.
        try (OutputStream out = new FileOutputStream(file, false)) {
            out.write((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            GLog.e("write file failed: " + path + " " + e);
        }
    }
}
