/*
 * Immutable set of image-loading options built through the nested Builder. It covers placeholders,
 * the error image, scaling, cache policy, corner rounding, blur and target size. The constructor
 * copies every Builder field once, and the public getters then read those copies. Builder has
 * public fluent setters only for the placeholder and error images. Its other fields are
 * package-private, so they keep their defaults unless code in this package assigns them before
 * build().
 */
package me.dt.imageloader;

import android.graphics.drawable.Drawable;

import me.dt.imageloader.transformation.RoundedCornerTransformation;

public final class ImageLoadOptions {

    private int placeholderResId;
    private Drawable placeholder;
    private int errorResId;

    private boolean centerCrop;
    private boolean fitCenter;

    private boolean crossFade;
    private boolean circleCrop;
    private boolean animate;

    private boolean skipMemoryCache;

    /** 圆角半径、类型 */
    private int cornerRadius;
    /**
     * Rounding is a separate switch from cornerRadius, so a radius can be stored while rounding
     * stays off.
     */
    private boolean roundedCorners;
    private RoundedCornerTransformation.CornerType cornerType;

    private ImageTransformation transformation;

    private boolean blur;

    /**
     * Null unless the Builder's size was assigned, because Builder starts it unset.
     */
    private Bounds size;


    private DiskCacheStrategy diskCacheStrategy;

    /**
     * The only constructor is private, so instances come only from Builder.build(); later changes
     * to the Builder do not reach an already built object.
     */
    private ImageLoadOptions(Builder builder) {
        this.placeholderResId = builder.placeholderResId;
        this.placeholder = builder.placeholder;
        this.errorResId = builder.errorResId;
        this.centerCrop = builder.centerCrop;
        this.fitCenter = builder.fitCenter;
        this.size = builder.size;
        this.crossFade = builder.crossFade;
        this.circleCrop = builder.circleCrop;
        this.animate = builder.animate;
        this.skipMemoryCache = builder.skipMemoryCache;
        this.diskCacheStrategy = builder.diskCacheStrategy;
        this.roundedCorners = builder.roundedCorners;
        this.cornerRadius = builder.cornerRadius;
        this.cornerType = builder.cornerType;
        this.transformation = builder.transformation;
        this.blur = builder.blur;
    }

    public final int getCornerRadius() {
        return cornerRadius;
    }

    public final boolean isRoundedCorners() {
        return roundedCorners;
    }

    public final int getPlaceholderResId() {
        return placeholderResId;
    }

    public final Drawable getPlaceholder() {
        return placeholder;
    }

    public final Bounds getSize() {
        return size;
    }

    public final int getErrorResId() {
        return errorResId;
    }

    public final boolean isCenterCrop() {
        return centerCrop;
    }

    public final boolean isFitCenter() {
        return fitCenter;
    }

    public final boolean isCrossFade() {
        return crossFade;
    }

    public final boolean isAnimate() {
        return animate;
    }

    public final boolean isCircleCrop() {
        return circleCrop;
    }

    public final boolean isSkipMemoryCache() {
        return skipMemoryCache;
    }

    public final boolean isBlur() {
        return blur;
    }

    public final ImageLoadOptions.DiskCacheStrategy getDiskCacheStrategy() {
        return diskCacheStrategy;
    }

    public final RoundedCornerTransformation.CornerType getCornerType() {
        return cornerType;
    }

    /**
     * Disk caching policy carried to the loader; Builder defaults to DEFAULT.
     */
    public enum DiskCacheStrategy {
        /** 不仅缓存原始数据也缓存解码后的数据 */
        All,
        /** 不做缓存 */
        NONE,
        /** 只缓存原始数据 */
        SOURCE,
        /** 只缓存与请求的大小匹配的已解码的数据 */
        RESULT,
        /** 不决定缓存，由远程数据、请求和数据源是否是已解码的 */
        DEFAULT
    }

    /**
     * Mutable collector of option values; all booleans start false, the radius starts at 0, and
     * corner type ALL applies once rounding is turned on.
     */
    public static final class Builder {

        /**
         * Both resource ids default to -1 when no resource is given; withPlaceholderResId and
         * withErrorResId overwrite them.
         */
        public int placeholderResId = -1;
        public int errorResId = -1;

        public Drawable placeholder;
        /**
         * Package-private, with no fluent setter, so only code in me.dt.imageloader can set it.
         */
        Bounds size;

        boolean centerCrop = false;
        boolean fitCenter = false;
        boolean skipMemoryCache = false;
        boolean crossFade = false;
        boolean animate = false;
        boolean circleCrop = false;

        int cornerRadius = 0;
        RoundedCornerTransformation.CornerType cornerType = RoundedCornerTransformation.CornerType.ALL;
        boolean roundedCorners = false;
        boolean blur = false;

        ImageTransformation transformation;

        DiskCacheStrategy diskCacheStrategy = DiskCacheStrategy.DEFAULT;

        /**
         * 设置占位图片的资源 ID
         *
         * @param placeholderResId 占位图片资源 ID
         * @return this
         */
        public final Builder withPlaceholderResId(int placeholderResId) {
            this.placeholderResId = placeholderResId;
            return this;
        }

        /**
         * 设置占位图的 Drawable
         *
         * @param placeholder 占位图的 Drawable
         * @return this
         */
        public final Builder withPlaceholder(Drawable placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        /**
         * 设置加载失败的资源 ID
         *
         * @param errorResId errorResId
         * @return this
         */
        public final Builder withErrorResId(int errorResId) {
            this.errorResId = errorResId;
            return this;
        }


        /**
         * Each call builds a new options object from the Builder's current state, so one Builder
         * can be changed and built again without touching earlier results.
         */
        public final ImageLoadOptions build() {
            return new ImageLoadOptions(this);
        }
    }

    /**
     * width and height are private and have only getters, so both read 0 unless code inside
     * ImageLoadOptions assigns them.
     */
    public static final class Bounds {

        private int width;
        private int height;

        public final int getHeight() {
            return height;
        }

        public final int getWidth() {
            return width;
        }
    }

}
