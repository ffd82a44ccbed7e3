/*
 * ImageLoader's bitmap load calls this only once the bitmap is ready.
 */
package me.dt.imageloader;

/** Told when an image has loaded; the result is a Bitmap. */
public interface ImageLoadCallback {
    void onLoadSuccess(Object result);
}
