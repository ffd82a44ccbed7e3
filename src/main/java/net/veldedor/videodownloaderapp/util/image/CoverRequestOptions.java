/*
 * RequestOptions subclass whose apply and clone results are cast back to CoverRequestOptions, the
 * type CoverRequestManager stores. apply delegates to applyOptions, which merges the given options
 * into this instance through the superclass.
 */
package net.veldedor.videodownloaderapp.util.image;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class CoverRequestOptions extends RequestOptions implements Cloneable {

    @Override
    public final RequestOptions apply(BaseRequestOptions options) {
        return this.applyOptions(options);
    }

    @SuppressWarnings("unchecked")
    public final CoverRequestOptions applyOptions(BaseRequestOptions<?> options) {
        return (CoverRequestOptions) super.apply(options);
    }

    @Override
    public final RequestOptions clone() {
        // Delegates to RequestOptions.clone, so the superclass decides how the copy is made.
        return (CoverRequestOptions) super.clone();
    }

}
