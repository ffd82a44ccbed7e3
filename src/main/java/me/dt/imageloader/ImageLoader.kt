/*
 * Every view load goes through load, which starts a Glide request for the model and passes it
 * through apply; loadImage, loadResource and loadUrl with a view only forward to it. The callback
 * form of loadUrl decodes to a Bitmap and hands it over instead of filling a view. apply turns
 * each option that is set into the matching Glide call, in a fixed order.
 */
package me.dt.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import me.dt.imageloader.transformation.RoundedCornerTransformation

/**
 * Loads images (URL, file, Uri, drawable resource id or Bitmap) into views with Glide, with the
 * placeholder, error image, scaling, corners and caching of [ImageLoadOptions].
 */
object ImageLoader {

    val instance get() = this

    fun load(context: Context?, model: Any?, view: ImageView?, options: ImageLoadOptions?) {
        // A missing context or view drops the request silently.
        if (context == null || view == null) return
        apply(Glide.with(context).load(model), options).into(view)
    }

    fun loadImage(context: Context?, model: Any?, view: ImageView?, options: ImageLoadOptions?) =
        load(context, model, view, options)

    fun loadResource(context: Context?, resId: Int, view: ImageView?, options: ImageLoadOptions?) =
        load(context, resId, view, options)

    fun loadUrl(context: Context?, model: Any?, view: ImageView?, options: ImageLoadOptions?) =
        load(context, model, view, options)

    /** Loads the image as a Bitmap and hands it to the callback. */
    fun loadUrl(context: Context, url: String?, callback: ImageLoadCallback, options: ImageLoadOptions?) {
        // asBitmap makes the callback receive a Bitmap, as ImageLoadCallback expects.
        apply(Glide.with(context).asBitmap().load(url), options).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                callback.onLoadSuccess(resource)
            }

            override fun onLoadCleared(placeholder: android.graphics.drawable.Drawable?) {}
        })
    }

    private fun <T> apply(request: RequestBuilder<T>, options: ImageLoadOptions?): RequestBuilder<T> {
        // With no options, Glide's defaults stay untouched.
        if (options == null) return request
        var builder = request
        // A value of -1 marks an unset resource id, and a placeholder drawable set on the next
        // line replaces a resource placeholder.
        if (options.placeholderResId != -1) builder = builder.placeholder(options.placeholderResId)
        if (options.placeholder != null) builder = builder.placeholder(options.placeholder)
        if (options.errorResId != -1) builder = builder.error(options.errorResId)
        // Each of these sets the bitmap transformation anew, so with several flags the last one
        // wins; e.g. circle crop plus rounded corners ends with rounded corners only.
        if (options.isCenterCrop) builder = builder.centerCrop()
        if (options.isFitCenter) builder = builder.fitCenter()
        if (options.isCircleCrop) builder = builder.circleCrop()
        // A radius of 0 or less skips the rounding even when isRoundedCorners is set.
        if (options.isRoundedCorners && options.cornerRadius > 0) {
            builder = builder.transform(RoundedCornerTransformation(options.cornerRadius, options.cornerType))
        }
        options.size?.let { builder = builder.override(it.width, it.height) }
        // Animation is turned off only when both isAnimate and isCrossFade are false.
        if (!options.isAnimate && !options.isCrossFade) builder = builder.dontAnimate()
        if (options.isSkipMemoryCache) builder = builder.skipMemoryCache(true)
        builder = when (options.diskCacheStrategy) {
            ImageLoadOptions.DiskCacheStrategy.All -> builder.diskCacheStrategy(DiskCacheStrategy.ALL)
            ImageLoadOptions.DiskCacheStrategy.NONE -> builder.diskCacheStrategy(DiskCacheStrategy.NONE)
            // SOURCE caches the original data and RESULT the decoded, transformed resource; null
            // or any other value keeps Glide's default strategy.
            ImageLoadOptions.DiskCacheStrategy.SOURCE -> builder.diskCacheStrategy(DiskCacheStrategy.DATA)
            ImageLoadOptions.DiskCacheStrategy.RESULT -> builder.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            else -> builder
        }
        return builder
    }
}
