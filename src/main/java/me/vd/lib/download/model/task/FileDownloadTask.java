/*
 * Resumes a plain download by file length. The bytes already on disk decide the Range that is
 * asked for, and the response code decides whether to append or to rewrite. The row's byte counts
 * follow the file and end equal to its length.
 */
package me.vd.lib.download.model.task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import me.vd.lib.download.DownloadTask;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A download of one plain file, written straight to the task's dest_path. A restart asks for the
 * rest of the file (Range) and appends when the server answers 206; otherwise it starts over.
 */
public class FileDownloadTask extends AbstractDownloadTask {

    public FileDownloadTask(DownloadTask model) {
        super(model);
    }

    @Override
    protected void download() throws IOException {
        DownloadTask model = browserDownloadTaskModel;
        File file = new File(model.getDest_path());
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        long have = file.exists() ? file.length() : 0;
        // A file already as long as the known total counts as done, with no request.
        if (have > 0 && model.getBytes_total() > 0 && have >= model.getBytes_total()) {
            model.setBytes_transferred(have);
            return;
        }
        try (Response response = execute(model.getSource_url(), have)) {
            if (!response.isSuccessful()) {
                // Any non-2xx code, such as 416 for a range past the end, fails the run.
                throw new IOException("HTTP " + response.code() + " for " + model.getSource_url());
            }
            // For example, 4000 bytes on disk and a 206 with length 6000 give a total of 10000,
            // and counting starts at 4000. A 200 instead rewrites the file from zero.
            boolean append = have > 0 && response.code() == 206;
            if (!append) {
                have = 0;
            }
            ResponseBody body = response.body();
            long length = body.contentLength();
            // contentLength is -1 when the length is unknown, which leaves the stored total as it
            // was.
            if (length >= 0) {
                model.setBytes_total(have + length);
            }
            model.setBytes_transferred(have);
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    model.setBytes_transferred(model.getBytes_transferred() + read);
                    onBytesWritten(read);
                }
            }
        }
        // The final sizes come from the file itself, so a stream shorter or longer than announced
        // still ends with matching counts.
        model.setBytes_total(file.length());
        model.setBytes_transferred(file.length());
    }

    @Override
    public void clearDownloadedData() {
        // Only the target file is deleted; the row stays.
        new File(browserDownloadTaskModel.getDest_path()).delete();
    }
}
