/*
 * Supplies Glide with the picture embedded in a local audio file as a ByteBuffer. loadData reads
 * it synchronously through MediaMetadataRetriever and hands the callback the bytes, or null when
 * the file has no picture, then releases the retriever.
 */
package net.veldedor.videodownloaderapp.util.image;

import android.media.MediaMetadataRetriever;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class AudioCoverFetcher implements DataFetcher<ByteBuffer> {

    private final String path;

    AudioCoverFetcher(String audioPath) {
        this.path = audioPath;
    }

    @Override
    public final void loadData(Priority priority, DataCallback<? super ByteBuffer> callback) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // If the path cannot be opened, the exception leaves loadData after the finally block
            // and the callback is not called.
            retriever.setDataSource(path);
            byte[] data = retriever.getEmbeddedPicture();
            callback.onDataReady(data != null ? ByteBuffer.wrap(data) : null);
        } finally {
            // Released on success and on failure alike.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loading finishes inside loadData and holds nothing afterwards, so cancel and cleanup have
     * nothing to do.
     */
    @Override
    public final void cancel() {
    }

    @Override
    public final void cleanup() {
    }

    @Override
    public final Class<ByteBuffer> getDataClass() {
        return ByteBuffer.class;
    }

    @Override
    public final DataSource getDataSource() {
        // LOCAL tells Glide the bytes came from the device rather than from a remote source.
        return DataSource.LOCAL;
    }

}
