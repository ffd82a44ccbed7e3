/*
 * Maps strings made of "audio_cover:" plus a file path to an AudioCoverFetcher for that path.
 * toCoverUri builds such strings, so "/music/a.mp3" becomes "audio_cover:/music/a.mp3".
 */
package net.veldedor.videodownloaderapp.util.image;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

import java.nio.ByteBuffer;

public final class AudioCoverModelLoader implements ModelLoader<String, ByteBuffer> {

    private static final String URI_PREFIX = "audio_cover:";

    public static final String toCoverUri(String audioPath) {
        return URI_PREFIX + audioPath;
    }

    @Override
    public final LoadData<ByteBuffer> buildLoadData(String uri, int width, int height, Options options) {
        // The full string is the cache key, and width, height and options are ignored. Stripping
        // the 12-character prefix gives back the path.
        return new LoadData<>(new ObjectKey(uri), new AudioCoverFetcher(uri.substring(URI_PREFIX.length())));
    }

    @Override
    public final boolean handles(String uri) {
        return uri.startsWith(URI_PREFIX);
    }

}
