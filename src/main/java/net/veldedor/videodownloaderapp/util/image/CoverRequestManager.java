/*
 * Glide request manager that keeps request options and builders in their Cover subclasses.
 * setRequestOptions copies any other RequestOptions into a new CoverRequestOptions before storing
 * them. as returns a CoverRequestBuilder for every resource class, so asBitmap, load and similar
 * calls made through this manager produce that builder type.
 */
package net.veldedor.videodownloaderapp.util.image;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public final class CoverRequestManager extends RequestManager {

    public CoverRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public final void setRequestOptions(RequestOptions options) {
        if (options instanceof CoverRequestOptions)
            super.setRequestOptions(options);
        else
            super.setRequestOptions((new CoverRequestOptions()).applyOptions(options));
    }

    @Override
    public final RequestBuilder as(Class resourceClass) {
        return new CoverRequestBuilder<>(glide, this, resourceClass, context);
    }
}
