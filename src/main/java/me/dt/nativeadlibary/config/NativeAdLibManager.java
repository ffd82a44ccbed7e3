/*
 * Builder collects the application, country code and debug flag, and start makes a manager,
 * publishes it as the instance and then creates the loaders. createLoaders walks AD_TYPES and
 * LOADER_CLASSES side by side. It builds each loader through its no-arg constructor by reflection,
 * initializes it and stores it by type code. A loader that fails to build is logged and left out.
 */
package me.dt.nativeadlibary.config;

import android.app.Application;
import android.util.SparseArray;

import java.lang.reflect.Constructor;

import me.dt.nativeadlibary.ad.loader.AppNextNativeAdLoader;
import me.dt.nativeadlibary.ad.loader.BaseNativeAdLoader;
import me.dt.nativeadlibary.util.L;

/**
 * Start of the native ad library: Builder(app)...start() creates and initializes one loader per
 * network. AdCenterManager asks it for the loaders.
 */
public final class NativeAdLibManager {
    private static final String TAG = "NativeAdLibManager";
    /**
     * Network type -> loader class. Loaders have a private no-arg constructor.
     */
    private static final int[] AD_TYPES = {1247};
    /**
     * Must line up with AD_TYPES index by index and be at least as long, since the loop runs over
     * AD_TYPES.length.
     */
    private static final Class<?>[] LOADER_CLASSES = {AppNextNativeAdLoader.class};

    private static volatile NativeAdLibManager instance;

    private final Application application;
    private final String countryCode;
    private final boolean debug;
    private final SparseArray<BaseNativeAdLoader> loaders = new SparseArray<>();

    private NativeAdLibManager(Builder builder) {
        this.application = builder.application;
        this.countryCode = builder.countryCode;
        this.debug = builder.debug;
    }

    /**
     * Null until Builder.start() has run.
     */
    public static NativeAdLibManager getInstance() {
        return instance;
    }

    public static boolean isDebug() {
        NativeAdLibManager manager = instance;
        // The volatile field is read once, so the null check and the flag come from the same
        // manager.
        return manager != null && manager.debug;
    }

    /**
     * The started loaders in priority order.
     */
    public SparseArray<BaseNativeAdLoader> getLoaders() {
        // This is the live array, not a copy. SparseArray keeps its keys ascending, so entries
        // come in type-code order.
        return loaders;
    }

    private void createLoaders() {
        for (int i = 0; i < AD_TYPES.length; i++) {
            try {
                Constructor<?> constructor = LOADER_CLASSES[i].getDeclaredConstructor();
                // Needed because the loaders' constructors are private.
                constructor.setAccessible(true);
                BaseNativeAdLoader loader = (BaseNativeAdLoader) constructor.newInstance();
                // No placement id of these networks is configured in this app.
                loader.initialized(application, new NativeAdConfig(""));
                loaders.put(AD_TYPES[i], loader);
            } catch (Exception e) {
                L.d(TAG, "cannot create loader " + LOADER_CLASSES[i].getName() + ": " + e);
            }
        }
        L.d(TAG, "started, countryCode=" + countryCode + ", loaders=" + loaders.size());
    }

    public static final class Builder {
        private final Application application;
        private String countryCode;
        private boolean debug;

        public Builder(Application application) {
            this.application = application;
        }

        public Builder setCountryCode(String countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        /**
         * Replaces any earlier start.
         */
        public NativeAdLibManager start() {
            NativeAdLibManager manager = new NativeAdLibManager(this);
            // Set before the loaders exist, so getInstance and isDebug already see this manager
            // while loaders are created; each start replaces the loader set with a new one.
            instance = manager;
            manager.createLoaders();
            return manager;
        }
    }
}
