/*
 * Each build call returns a new AudioCoverModelLoader, which keeps no state, so teardown has
 * nothing to release.
 */
package net.veldedor.videodownloaderapp.util.image;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.nio.ByteBuffer;

public final class AudioCoverModelLoaderFactory implements ModelLoaderFactory<String, ByteBuffer> {

    @Override
    public final ModelLoader<String, ByteBuffer> build(MultiModelLoaderFactory factory) {
        return new AudioCoverModelLoader();
    }

    @Override
    public final void teardown() {
    }
}
