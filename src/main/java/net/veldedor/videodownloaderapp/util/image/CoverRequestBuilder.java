/*
 * Extends Glide's RequestBuilder so that load and option calls keep returning this subclass while
 * a request is chained. Each override calls the superclass method and casts the result back to
 * CoverRequestBuilder. A cast succeeds only when the superclass returns this builder or a copy
 * with the same runtime class; otherwise it throws ClassCastException. Raw types are used
 * throughout, so the compiler does not check TranscodeType.
 */
package net.veldedor.videodownloaderapp.util.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

public final class CoverRequestBuilder<TranscodeType> extends RequestBuilder implements Cloneable {

    /**
     * Routes option merging through asCoverBuilder so the merged builder keeps this type.
     */
    @Override
    public final RequestBuilder apply(BaseRequestOptions options) {
        return this.asCoverBuilder(options);
    }

    @SuppressWarnings("unchecked")
    CoverRequestBuilder(Glide glide, RequestManager requestManager, Class transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @SuppressWarnings("unchecked")
    private CoverRequestBuilder<TranscodeType> asCoverBuilder(BaseRequestOptions<?> options) {
        // Assumes super.apply returns a CoverRequestBuilder. Any other builder type throws
        // ClassCastException at this cast.
        return (CoverRequestBuilder<TranscodeType>) super.apply(options);
    }

    /**
     * Copies the builder so one base request can branch into several loads without sharing state.
     */
    @Override
    public final RequestBuilder clone() {
        return (CoverRequestBuilder<TranscodeType>) super.clone();
    }

    /**
     * The byte array, Uri, String and Object overloads all set the model. A String that starts
     * with "audio_cover:" is handled by AudioCoverModelLoader, if that loader is registered.
     */
    @Override
    public final RequestBuilder load(byte[] data) {
        return (CoverRequestBuilder<TranscodeType>) super.load(data);
    }

    @Override
    public final RequestBuilder load(Uri uri) {
        return (CoverRequestBuilder<TranscodeType>) super.load(uri);
    }

    @Override
    public final RequestBuilder load(String string) {
        return (CoverRequestBuilder<TranscodeType>) super.load(string);
    }

    @Override
    public final RequestBuilder load(Object model) {
        return (CoverRequestBuilder<TranscodeType>) super.load(model);
    }

    /**
     * Runs thumbRequest alongside the main request and shows its result until the full result
     * arrives.
     */
    @Override
    public final RequestBuilder thumbnail(RequestBuilder thumbRequest) {
        return (CoverRequestBuilder<TranscodeType>) super.thumbnail(thumbRequest);
    }

    @Override
    public final RequestBuilder listener(RequestListener requestListener) {
        // listener replaces any listeners set earlier, while addListener below keeps them and
        // appends the new one.
        return (CoverRequestBuilder<TranscodeType>) super.listener(requestListener);
    }

    @Override
    public final RequestBuilder addListener(RequestListener requestListener) {
        return (CoverRequestBuilder<TranscodeType>) super.addListener(requestListener);
    }

    /**
     * Optional variants apply the transformation only to resource types Glide can transform and
     * skip the rest. centerCrop, fitCenter and centerInside fail for unsupported types.
     */
    @Override
    public final BaseRequestOptions optionalCenterCrop() {
        return (CoverRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }

    @Override
    public final BaseRequestOptions centerCrop() {
        return (CoverRequestBuilder<TranscodeType>) super.centerCrop();
    }

    @Override
    public final BaseRequestOptions transform(Transformation... transformations) {
        // The transformations are applied in the order given.
        return (CoverRequestBuilder<TranscodeType>) super.transform(transformations);
    }

    @Override
    public final BaseRequestOptions transform(Transformation transformation) {
        return (CoverRequestBuilder<TranscodeType>) super.transform(transformation);
    }

    @Override
    public final BaseRequestOptions optionalFitCenter() {
        return (CoverRequestBuilder<TranscodeType>) super.optionalFitCenter();
    }

    @Override
    public final BaseRequestOptions fitCenter() {
        return (CoverRequestBuilder<TranscodeType>) super.fitCenter();
    }

    @Override
    public final BaseRequestOptions optionalCenterInside() {
        return (CoverRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }

    @Override
    public final BaseRequestOptions centerInside() {
        return (CoverRequestBuilder<TranscodeType>) super.centerInside();
    }

    @Override
    public final BaseRequestOptions downsample(DownsampleStrategy strategy) {
        return (CoverRequestBuilder<TranscodeType>) super.downsample(strategy);
    }

    @Override
    public final BaseRequestOptions decode(Class option) {
        return (CoverRequestBuilder<TranscodeType>) super.decode(option);
    }

    @Override
    public final BaseRequestOptions set(Option option, Object value) {
        return (CoverRequestBuilder<TranscodeType>) super.set(option, value);
    }

    @Override
    public final BaseRequestOptions signature(com.bumptech.glide.load.Key key) {
        return (CoverRequestBuilder<TranscodeType>) super.signature(key);
    }

    /**
     * Fixes the target size in pixels instead of taking it from the target view.
     */
    @Override
    public final BaseRequestOptions override(int overrideWidth, int overrideHeight) {
        return (CoverRequestBuilder<TranscodeType>) super.override(overrideWidth, overrideHeight);
    }

    @Override
    public final BaseRequestOptions skipMemoryCache(boolean skip) {
        return (CoverRequestBuilder<TranscodeType>) super.skipMemoryCache(skip);
    }

    /**
     * Both take an Android resource id; the Drawable overload of placeholder shows the given
     * drawable directly.
     */
    @Override
    public final BaseRequestOptions error(int resourceId) {
        return (CoverRequestBuilder<TranscodeType>) super.error(resourceId);
    }

    @Override
    public final BaseRequestOptions placeholder(int placeholderId) {
        return (CoverRequestBuilder<TranscodeType>) super.placeholder(placeholderId);
    }

    @Override
    public final BaseRequestOptions placeholder(Drawable drawable) {
        return (CoverRequestBuilder<TranscodeType>) super.placeholder(drawable);
    }

    @Override
    public final BaseRequestOptions priority(Priority priority) {
        return (CoverRequestBuilder<TranscodeType>) super.priority(priority);
    }

    @Override
    public final BaseRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (CoverRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public final BaseRequestOptions onlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        // When true, a request that misses both the memory and disk caches fails instead of
        // fetching the source.
        return (CoverRequestBuilder<TranscodeType>) super.onlyRetrieveFromCache(onlyRetrieveFromCache);
    }

    @Override
    public final BaseRequestOptions sizeMultiplier(float sizeMultiplier) {
        // Glide accepts multipliers from 0 to 1 and loads at that fraction of the target size, so
        // 0.5 for a 400 by 300 view loads 200 by 150.
        return (CoverRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }
}
