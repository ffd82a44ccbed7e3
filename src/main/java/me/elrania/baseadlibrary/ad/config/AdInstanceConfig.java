/*
 * Holds one ad instance's settings: provider, placement, type, play-count limits, reload and
 * preload switches, timing, listeners, interceptors and extra data. Builder starts with defaults,
 * callers change its fields by assignment or its two setters, and build passes it to the
 * constructor, which copies each value into final fields. Objects such as the input map and the
 * status holder are shared by reference, not copied. BaseAd reads the provider type, placement id,
 * delayed-init switch and load timeout.
 */
package me.elrania.baseadlibrary.ad.config;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import me.elrania.baseadlibrary.ad.data.EnumAdType;

public final class AdInstanceConfig {
    public final EnumAdType adType;
    public final boolean isPlaySuccessPreloadNext;
    public final long allowPlayMinDuration;
    public final boolean isPlaySuccessReloadSelf;
    public final int playTimesByAdProviderType;
    /**
     * Together with adPlacementId it forms the AdInstanceConfigKey, and BaseAd uses it as the
     * prefix of the key for the stored disable flag.
     */
    public final int adProviderType;
    /**
     * Read by BaseAd.initAd: when true, initAd skips the subclass init and leaves it to the first
     * setLoadListener call.
     */
    public final boolean isDelayInitUntilLoad;
    public final int position;
    public final PlayTimesLimit videoAdPlayTimesData;
    public final int playTimesByAdPlacementId;
    public final int allowPlayExceptionLimitTimes;
    public final boolean isDebug;
    public final boolean isLoadErrorReloadSelf;
    public final Activity activity;
    public final int preLoadNextAdDelayMilliseconds;
    public final Class clazz;
    public final String userId;
    /**
     * A new empty map per instance that no builder value fills; in this code it only appears in
     * toString.
     */
    private Map<String, Object> extraCallBackMapData = new HashMap();
    public final me.elrania.baseadlibrary.ad.contract.LoadListener adLoadCallbackListener;
    /**
     * The same map object the builder holds, so changes made through either one are seen by the
     * other.
     */
    public final Map<String, Object> extraInputConfigurationMapData;
    public final Context context;
    public final String key;
    /**
     * BaseAd arms its load timer with this value when a load starts; 0 turns the timeout off.
     */
    public final long loadTimeoutMilliseconds;
    public final int playTimesByAdPosition;
    public final me.elrania.baseadlibrary.ad.contract.PlayListener adPlayCallbackListener;
    public final me.elrania.baseadlibrary.ad.callback.AdListener loadInterceptor;
    public final me.elrania.baseadlibrary.ad.callback.AdListener playInterceptor;
    public final boolean isAddPlayTimesByAdPlacementId;
    /**
     * The builder's instance is shared, so every config built from one builder refers to the same
     * status object.
     */
    public final AdInstanceStatus adInstanceStatus;
    public final String adPlacementId;
    public final boolean isAddPlayTimesByAdProviderType;
    public final boolean isAddPlayTimesByAdPosition;

    /**
     * Only field values are copied: reassigning a builder field after build leaves this config
     * unchanged, but changing an object both share, such as the input map, changes it.
     */
    public AdInstanceConfig(Builder builder) {
        this.adProviderType = builder.adProviderType;
        this.adType = builder.adType;
        this.adPlacementId = builder.adPlacementId;
        this.key = builder.key;
        this.isPlaySuccessReloadSelf = builder.isPlaySuccessReloadSelf;
        this.isPlaySuccessPreloadNext = builder.isPlaySuccessPreloadNext;
        this.userId = builder.userId;
        this.playTimesByAdProviderType = builder.playTimesByAdProviderType;
        this.playTimesByAdPlacementId = builder.playTimesByAdPlacementId;
        this.playTimesByAdPosition = builder.playTimesByAdPosition;
        this.isAddPlayTimesByAdPlacementId = builder.isAddPlayTimesByAdPlacementId;
        this.isAddPlayTimesByAdProviderType = builder.isAddPlayTimesByAdProviderType;
        this.isAddPlayTimesByAdPosition = builder.isAddPlayTimesByAdPosition;
        this.videoAdPlayTimesData = builder.videoAdPlayTimesData;
        this.preLoadNextAdDelayMilliseconds = builder.preLoadNextAdDelayMilliseconds;
        this.isLoadErrorReloadSelf = builder.isLoadErrorReloadSelf;
        this.position = builder.position;
        this.clazz = builder.clazz;
        this.adPlayCallbackListener = builder.adPlayCallbackListener;
        this.adLoadCallbackListener = builder.adLoadCallbackListener;
        this.loadInterceptor = builder.loadInterceptor;
        this.playInterceptor = builder.playInterceptor;
        this.loadTimeoutMilliseconds = builder.loadTimeoutMilliseconds;
        this.extraInputConfigurationMapData = builder.extraInputConfigurationMapData;
        this.isDebug = builder.isDebug;
        this.activity = builder.activity;
        this.context = builder.context;
        this.adInstanceStatus = builder.adInstanceStatus;
        this.isDelayInitUntilLoad = builder.isDelayInitUntilLoad;
        this.allowPlayExceptionLimitTimes = builder.allowPlayExceptionLimitTimes;
        this.allowPlayMinDuration = builder.allowPlayMinDuration;
    }

    @Override
    public final String toString() {
        // Includes every field, so the toString of the activity, context, listeners and
        // interceptors is called as well.
        return "AdInstanceConfiguration{adProviderType=" + this.adProviderType + ", adType=" + this.adType + ", adPlacementId='" + this.adPlacementId + '\'' + ", position=" + this.position + ", key='" + this.key + '\'' + ", userId='" + this.userId + '\'' + ", isDebug=" + this.isDebug + ", preLoadNextAdDelayMilliseconds=" + this.preLoadNextAdDelayMilliseconds + ", isPlaySuccessReloadSelf=" + this.isPlaySuccessReloadSelf + ", isPlaySuccessPreloadNext=" + this.isPlaySuccessPreloadNext + ", isLoadErrorReloadSelf=" + this.isLoadErrorReloadSelf + ", isDelayInitUntilLoad=" + this.isDelayInitUntilLoad + ", loadTimeoutMilliseconds=" + this.loadTimeoutMilliseconds + ", playTimesByAdProviderType=" + this.playTimesByAdProviderType + ", playTimesByAdPlacementId=" + this.playTimesByAdPlacementId + ", playTimesByAdPosition=" + this.playTimesByAdPosition + ", isAddPlayTimesByAdProviderType=" + this.isAddPlayTimesByAdProviderType + ", isAddPlayTimesByAdPlacementId=" + this.isAddPlayTimesByAdPlacementId + ", isAddPlayTimesByAdPosition=" + this.isAddPlayTimesByAdPosition + ", videoAdPlayTimesData=" + this.videoAdPlayTimesData + ", adPlayCallbackListener=" + this.adPlayCallbackListener + ", adLoadCallbackListener=" + this.adLoadCallbackListener + ", clazz=" + this.clazz + ", loadInterceptor=" + this.loadInterceptor + ", playInterceptor=" + this.playInterceptor + ", extraInputConfigurationMapData=" + this.extraInputConfigurationMapData + ", activity=" + this.activity + ", context=" + this.context + ", adInstanceStatus=" + this.adInstanceStatus + ", allowPlayExceptionLimitTimes=" + this.allowPlayExceptionLimitTimes + ", allowPlayMinDuration=" + this.allowPlayMinDuration + ", extraCallBackMapData=" + this.extraCallBackMapData + '}';
    }

    /**
     * Public fields are set by direct assignment; package-private ones can be set only from this
     * package or through the two setters below.
     */
    public static final class Builder {
        public String key;
        public boolean isDebug;
        Context context;
        me.elrania.baseadlibrary.ad.callback.AdListener playInterceptor;
        public boolean isPlaySuccessReloadSelf;
        public boolean isPlaySuccessPreloadNext;
        public boolean isLoadErrorReloadSelf;
        public Activity activity;
        public int playTimesByAdProviderType;
        public int playTimesByAdPlacementId;
        public int allowPlayExceptionLimitTimes;
        public long allowPlayMinDuration;
        public boolean isDelayInitUntilLoad;
        AdInstanceStatus adInstanceStatus;
        public EnumAdType adType;
        me.elrania.baseadlibrary.ad.contract.LoadListener adLoadCallbackListener;
        public String userId;
        public int adProviderType;

        me.elrania.baseadlibrary.ad.contract.PlayListener adPlayCallbackListener;
        me.elrania.baseadlibrary.ad.callback.AdListener loadInterceptor;
        public long loadTimeoutMilliseconds;
        public PlayTimesLimit videoAdPlayTimesData;
        int playTimesByAdPosition;
        boolean isAddPlayTimesByAdPlacementId;
        boolean isAddPlayTimesByAdProviderType;
        boolean isAddPlayTimesByAdPosition;
        String adPlacementId;
        public int position;
        int preLoadNextAdDelayMilliseconds;
        public Class clazz;
        public Map<String, Object> extraInputConfigurationMapData;

        public final Builder setAdPlacementId(String str) {
            // Null becomes an empty string, so the placement id that AdInstanceConfigKey calls
            // hashCode and equals on is not null when set this way.
            if (str == null) {
                str = "";
            }
            this.adPlacementId = str;
            return this;
        }

        public final Builder setDefaultPreLoadNextAdDelay() {
            // Overwrites the constructor's Integer.MIN_VALUE with 8000 ms.
            this.preLoadNextAdDelayMilliseconds = 8000;
            return this;
        }

        public Builder() {
            this.adPlacementId = "";
            this.isPlaySuccessReloadSelf = false;
            this.isPlaySuccessPreloadNext = false;
            this.isLoadErrorReloadSelf = false;
            // Remains Integer.MIN_VALUE unless setDefaultPreLoadNextAdDelay or code in this
            // package sets it.
            this.preLoadNextAdDelayMilliseconds = Integer.MIN_VALUE;
            // The three play-count limits each start at 1073741824, and the matching add flags
            // below start true.
            this.playTimesByAdProviderType = 1073741824;
            this.playTimesByAdPlacementId = 1073741824;
            this.playTimesByAdPosition = 1073741824;
            this.isAddPlayTimesByAdProviderType = true;
            this.isAddPlayTimesByAdPlacementId = true;
            this.isAddPlayTimesByAdPosition = true;
            this.isDelayInitUntilLoad = false;
            // A builder left at defaults gives BaseAd a 3000 ms load timeout.
            this.loadTimeoutMilliseconds = 3000;
            // Arguments are maxTimes then limitDays, so the default is a limit of 1073741824 plays
            // over 1 day.
            this.videoAdPlayTimesData = new PlayTimesLimit(1073741824, 1);
            // Made once per builder, so repeated build calls share this map and the status object
            // below.
            this.extraInputConfigurationMapData = new HashMap();
            this.adInstanceStatus = new AdInstanceStatus();
            this.allowPlayExceptionLimitTimes = 1073741824;
            this.allowPlayMinDuration = 1073741824L;
        }

        public final AdInstanceConfig build() {
            // Can be called many times; each result copies the current field values but shares the
            // builder's map and status objects.
            return new AdInstanceConfig(this);
        }
    }
}
