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

/**
 * Every override here forwards to RequestBuilder and casts the result back. That way a chain
 * started from CoverRequestManager.as keeps its CoverRequestBuilder type from call to call, and
 * none of the overrides adds behavior of its own.
 */
public final class CoverRequestBuilder<TranscodeType> extends RequestBuilder implements Cloneable {

    @Override
    public final RequestBuilder a(BaseRequestOptions options) {
        return this.asCoverBuilder(options);
    }

    @Override
    public final BaseRequestOptions b(BaseRequestOptions options) {
        return this.asCoverBuilder(options);
    }

    @SuppressWarnings("unchecked")
    CoverRequestBuilder(Glide glide, RequestManager requestManager, Class transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @SuppressWarnings("unchecked")
    private CoverRequestBuilder<TranscodeType> asCoverBuilder(BaseRequestOptions<?> options) {
        // Assumes super.a returns a CoverRequestBuilder. Any other builder type throws
        // ClassCastException at this cast.
        return (CoverRequestBuilder<TranscodeType>) super.a(options);
    }

    @Override
    public final RequestBuilder a() {
        return (CoverRequestBuilder<TranscodeType>) super.a();
    }

    /**
     * The load overloads are kept for byte[], Uri, String and Object, so that loading any of these
     * models still returns the subclass type for further chaining.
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

    @Override
    public final RequestBuilder a(RequestBuilder thumbRequest) {
        return (CoverRequestBuilder<TranscodeType>) super.a(thumbRequest);
    }

    @Override
    public final RequestBuilder b(RequestListener requestListener) {
        return (CoverRequestBuilder<TranscodeType>) super.b(requestListener);
    }

    @Override
    public final RequestBuilder a(RequestListener requestListener) {
        return (CoverRequestBuilder<TranscodeType>) super.a(requestListener);
    }

    /**
     * The overrides from here down cover the inherited option calls. To expose a new chained
     * option with the subclass type, add one more override of this same forward-and-cast shape;
     * otherwise that call returns the plain base type.
     */
    @Override
    public final BaseRequestOptions h() {
        return (CoverRequestBuilder<TranscodeType>) super.h();
    }

    @Override
    public final BaseRequestOptions g() {
        return (CoverRequestBuilder<TranscodeType>) super.g();
    }

    @Override
    public final BaseRequestOptions a(Transformation[] transformations) {
        return (CoverRequestBuilder<TranscodeType>) super.a(transformations);
    }

    @Override
    public final BaseRequestOptions a(Transformation transformation) {
        return (CoverRequestBuilder<TranscodeType>) super.a(transformation);
    }

    @Override
    public final BaseRequestOptions f() {
        return (CoverRequestBuilder<TranscodeType>) super.f();
    }

    @Override
    public final BaseRequestOptions e() {
        return (CoverRequestBuilder<TranscodeType>) super.e();
    }

    @Override
    public final BaseRequestOptions d() {
        return (CoverRequestBuilder<TranscodeType>) super.d();
    }

    @Override
    public final BaseRequestOptions c() {
        return (CoverRequestBuilder<TranscodeType>) super.c();
    }

    /**
     * The arguments are passed through untouched; the superclass alone validates strategies, sizes
     * and values.
     */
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
    public final BaseRequestOptions b() {
        return (CoverRequestBuilder<TranscodeType>) super.a();
    }

    @Override
    public final BaseRequestOptions a(com.bumptech.glide.load.c key) {
        return (CoverRequestBuilder<TranscodeType>) super.a(key);
    }

    @Override
    public final BaseRequestOptions override(int overrideWidth, int overrideHeight) {
        return (CoverRequestBuilder<TranscodeType>) super.override(overrideWidth, overrideHeight);
    }

    @Override
    public final BaseRequestOptions b(boolean skip) {
        return (CoverRequestBuilder<TranscodeType>) super.b(skip);
    }

    @Override
    public final BaseRequestOptions b(int theme) {
        return (CoverRequestBuilder<TranscodeType>) super.b(theme);
    }

    @Override
    public final BaseRequestOptions a(int placeholderId) {
        return (CoverRequestBuilder<TranscodeType>) super.a(placeholderId);
    }

    @Override
    public final BaseRequestOptions a(Drawable drawable) {
        return (CoverRequestBuilder<TranscodeType>) super.a(drawable);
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
    public final BaseRequestOptions a(boolean isRetinaDisplay) {
        return (CoverRequestBuilder<TranscodeType>) super.a(isRetinaDisplay);
    }

    @Override
    public final BaseRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (CoverRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Goes through super.a() instead of Object.clone, the same call that b() uses.
        return (CoverRequestBuilder<TranscodeType>) super.a();
    }
}
