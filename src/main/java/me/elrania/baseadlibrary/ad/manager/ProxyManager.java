/*
 * ProxyManager holds an anonymous AbstractAdInstanceManager, the interceptor, and uses it to cap
 * ad plays. The interceptor's load and play checks both pass through the same four public
 * intercept methods, which compare a stored play count with a configured limit. When an instance
 * closes, the interceptor adds one play to each enabled counter: a rolling list of timestamps for
 * each video provider, and plain counters for interstitials, placements, positions and the video
 * list. When an instance is ready with a non-negative delay, any ad that is not an interstitial is
 * loaded again after that delay. videoListLimit is shared by the close handler and
 * interceptByVideoList, and leaving it null turns the list limit off.
 */
package me.elrania.baseadlibrary.ad.manager;

import com.lifecycle.joybar.lifecyclelistener.util.Preconditions;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.List;

import me.elrania.baseadlibrary.ad.contract.Ad;
import me.elrania.baseadlibrary.ad.contract.LoadListener;
import me.elrania.baseadlibrary.ad.contract.PlayListener;
import me.elrania.baseadlibrary.ad.config.AdInstanceConfig;
import me.elrania.baseadlibrary.ad.manager.limit.VideoListLimitData;
import me.elrania.baseadlibrary.ad.data.EnumAdType;
import me.elrania.baseadlibrary.utils.AdLogger;
import me.elrania.baseadlibrary.utils.ObjectStoreUtils;
import me.elrania.baseadlibrary.utils.SPOneDayLimitTimesUtils;
import me.elrania.baseadlibrary.utils.VpnUtils;

public final class ProxyManager {
    /**
     * The constructor replaces this default. getLogTag returns the constructor parameter itself,
     * not this field.
     */
    private String tag = "ProxyManagerService";
    /**
     * When null, interceptByVideoList returns false and closing a video adds no list play.
     */
    public VideoListLimitData videoListLimit;
    Context context;
    /**
     * Created once in the constructor; init and preloadAds only forward to it.
     */
    public AbstractAdInstanceManager interceptor;


    public ProxyManager(final Context context, final String tag) {
        this.context = Preconditions.checkNotNull(context);
        this.tag = tag;
        interceptor = new AbstractAdInstanceManager() {
            @Override
            protected String getLogTag() {
                return tag;
            }

            @Override
            public boolean isLoadIntercepted(Ad ad) {
                // The checks short-circuit in this order, so once one intercepts, the later ones
                // are not evaluated.
                return isInterceptedByProviderType(ad) ||
                        isInterceptedByPlacementId(ad) ||
                        isInterceptedByVideoList(ad) ||
                        isInterceptedByAdPosition(ad);
            }

            @Override
            public boolean isPlayIntercepted(Ad ad) {
                // Play uses exactly the same four limits as load.
                return isInterceptedByProviderType(ad) ||
                        isInterceptedByPlacementId(ad) ||
                        isInterceptedByVideoList(ad) ||
                        isInterceptedByAdPosition(ad);
            }

            public boolean isInterceptedByProviderType(Ad ad) {
                return interceptByProviderType(ad);
            }

            public boolean isInterceptedByPlacementId(Ad ad) {
                return interceptByPlacementId(ad);
            }

            public boolean isInterceptedByAdPosition(Ad ad) {
                return interceptByAdPosition(ad);
            }

            public boolean isInterceptedByVideoList(Ad ad) {
                return interceptByVideoList(ad);
            }

            @Override
            public void onInstanceClosed(Ad ad) {
                AdInstanceConfig config = ad.getConfig();
                // Each isAddPlayTimesBy flag turns on one counter independently, so a single close
                // can add to several counters.
                if (config.isAddPlayTimesByAdProviderType) {
                    if (config.adType == EnumAdType.AD_TYPE_VIDEO) {
                        Context appContext = ProxyManager.this.context;
                        int adProviderType = config.adProviderType;
                        // Turns days into hours for the rolling window. For example, limitDays 2
                        // gives 48 hours, which is 172,800,000 ms in the comparison below.
                        int periodHours = config.videoAdPlayTimesData.limitDays * 24;
                        // The key joins the provider type and a suffix, so provider 3 reads
                        // "3video_ad_play_times_data"; the code treats null as nothing stored yet.
                        SPOneDayLimitTimesUtils.VideoPlaySaveInfo info = (SPOneDayLimitTimesUtils.VideoPlaySaveInfo) ObjectStoreUtils.readObject(appContext,
                                "video_ad_play_times_file", adProviderType + "video_ad_play_times_data");
                        if (info == null) {
                            info = new SPOneDayLimitTimesUtils.VideoPlaySaveInfo();
                        } else {
                            // drop plays that are older than the configured period
                            Iterator<Long> iterator = info.playTimeList.iterator();
                            while (iterator.hasNext()) {
                                // Multiplying by 60L makes the window arithmetic long, so large
                                // limitDays values do not overflow int.
                                if (System.currentTimeMillis() - iterator.next().longValue()
                                        > periodHours * 60L * 60 * 1000) {
                                    iterator.remove();
                                }
                            }
                        }
                        // The timestamp is added after pruning, so the list holds the plays inside
                        // the window plus this one.
                        info.playTimeList.add(Long.valueOf(System.currentTimeMillis()));
                        String key = adProviderType + "video_ad_play_times_data";
                        if (info != null) {
                            ByteArrayOutputStream byteStream = null;
                            ObjectOutputStream objectStream = null;
                            try {
                                byteStream = new ByteArrayOutputStream();
                                objectStream = new ObjectOutputStream(byteStream);
                                objectStream.writeObject(info);
                                // Mode 0 is Context.MODE_PRIVATE; the file and key match the
                                // readObject call above.
                                SharedPreferences sharedPreferences = appContext.getSharedPreferences("video_ad_play_times_file", 0);
                                // Flag 1 is Base64.NO_PADDING; the serialized bytes are stored as
                                // text under the provider key.
                                String encoded = new String(Base64.encode(byteStream.toByteArray(), 1));
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString(key, encoded);
                                // apply() queues the write asynchronously and reports no failure.
                                editor.apply();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Each stream is closed in its own try, so a failure closing one
                                // does not skip the other.
                                if (objectStream != null) {
                                    try {
                                        objectStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (byteStream != null) {
                                    try {
                                        byteStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } else if (config.adType == EnumAdType.AD_TYPE_INTERSTITIAL) {
                        // Interstitials count under a plain key, for example "3ad_offer_install"
                        // for provider 3. getPlayedCount reads the same key.
                        SPOneDayLimitTimesUtils.addPlayTimes(ProxyManager.this.context, config.adProviderType + "ad_offer_install");
                    }
                }

                if (config.isAddPlayTimesByAdPlacementId) {
                    // This is the same key that interceptByPlacementId reads.
                    SPOneDayLimitTimesUtils.addPlayTimes(ProxyManager.this.context, config.adPlacementId + "place_ment_one_day_play");
                }

                if (config.isAddPlayTimesByAdPosition) {
                    // This is the same key that interceptByAdPosition reads.
                    SPOneDayLimitTimesUtils.addPlayTimes(ProxyManager.this.context, config.position + "ad_play_by_position");
                }
                // The conditions match interceptByVideoList, so a play is counted only where a
                // list limit is checked.
                if (videoListLimit != null && ad.getConfig().adType == EnumAdType.AD_TYPE_VIDEO) {
                    SPOneDayLimitTimesUtils.addPlayTimes(ProxyManager.this.context, videoListLimit.videoListName + "ad_play_by_list_name");
                }
            }

            @Override
            public void onAdInstanceReady(long milliseconds, final Ad ad) {
                // The base handling runs first, before any reload is scheduled.
                super.onAdInstanceReady(milliseconds, ad);
                // A negative delay means no reload is scheduled.
                if (milliseconds >= 0) {
                    if (ad.getConfig().adType != EnumAdType.AD_TYPE_INTERSTITIAL) {
                        // CountDownTimer posts through a Handler, so the calling thread needs a
                        // Looper. The 50 ms ticks are ignored and only onFinish triggers the
                        // reload.
                        new CountDownTimer(milliseconds, 50) {

                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                loadOneAd(ad);
                            }
                        }.start();
                    }
                }
            }
        };

    }

    /**
     * Forwards unchanged to the interceptor, which keeps the listeners and configurations.
     */
    final public void init(Context context, List<AdInstanceConfig> adConfigurationEntities,
                           LoadListener adLoadListener, PlayListener adPlayListener) {
        interceptor.init(context, adConfigurationEntities, adLoadListener, adPlayListener);
    }

    /**
     * Replaces the interceptor's configurations through resetConfigurations.
     */
    final public void preloadAds(List<AdInstanceConfig> adConfigurationEntities) {
        interceptor.resetConfigurations(adConfigurationEntities);
    }

    public final boolean interceptByProviderType(Ad adInstanceService) {
        adInstanceService = Preconditions.checkNotNull(adInstanceService, "adInstanceService can not be null");
        AdInstanceConfig adConfigurationEntity = adInstanceService.getConfig();
        // Ad types other than video and interstitial count 0 plays, so they are blocked only when
        // the limit is 0 or less.
        final int aDAlreadyPlayTimes = getPlayedCount(adInstanceService);
        int limitPlayTimes = adConfigurationEntity.playTimesByAdProviderType;
        if (adConfigurationEntity.adType == EnumAdType.AD_TYPE_VIDEO) {
            // Video ignores playTimesByAdProviderType and uses maxTimes over the rolling window.
            // For example, maxTimes 5 with 5 plays in the window gives 5 >= 5, so the ad is
            // intercepted.
            limitPlayTimes = adConfigurationEntity.videoAdPlayTimesData.maxTimes;
        }
        // The test is >=, so a limit of 0 intercepts every time.
        boolean isIntercept = aDAlreadyPlayTimes >= limitPlayTimes;
        recordIntercept(isIntercept, adConfigurationEntity, adConfigurationEntity.adProviderType + "");
        return isIntercept;
    }

    public final boolean interceptByPlacementId(Ad adInstanceService) {
        AdInstanceConfig adConfigurationEntity = Preconditions.checkNotNull(adInstanceService, "adInstanceService can not be null").getConfig();
        // The count is stored under the placement id plus a suffix, for example "abc" +
        // "place_ment_one_day_play".
        final int aDAlreadyPlayTimes = SPOneDayLimitTimesUtils.getPlayTimes(context, adConfigurationEntity.adPlacementId + "place_ment_one_day_play");
        int limitPlayTimes = adConfigurationEntity.playTimesByAdPlacementId;
        // For example, 3 plays against playTimesByAdPlacementId 3 intercepts, while 2 plays does
        // not.
        boolean isIntercept = aDAlreadyPlayTimes >= limitPlayTimes;
        recordIntercept(isIntercept, adConfigurationEntity, adConfigurationEntity.adPlacementId);
        return isIntercept;
    }

    public final boolean interceptByAdPosition(Ad adInstanceService) {
        AdInstanceConfig adConfigurationEntity = Preconditions.checkNotNull(adInstanceService, "adInstanceService can not be null").getConfig();
        final int adPosition = adConfigurationEntity.position;
        // Position 1 reads the key "1ad_play_by_position".
        final int aDAlreadyPlayTimes = SPOneDayLimitTimesUtils.getPlayTimes(context, adPosition + "ad_play_by_position");
        int limitPlayTimes = adConfigurationEntity.playTimesByAdPosition;
        boolean isIntercept = aDAlreadyPlayTimes >= limitPlayTimes;
        recordIntercept(isIntercept, adConfigurationEntity, adConfigurationEntity.position + "");
        return isIntercept;
    }

    public final boolean interceptByVideoList(Ad adInstanceService) {
        adInstanceService = Preconditions.checkNotNull(adInstanceService, "adInstanceService can not be null");
        AdInstanceConfig adConfigurationEntity = adInstanceService.getConfig();
        boolean isIntercept = false;
        // Without a list limit, or for types other than video, the list check never intercepts.
        if (videoListLimit != null && adInstanceService.getConfig().adType == EnumAdType.AD_TYPE_VIDEO) {
            final int aDAlreadyPlayTimes = SPOneDayLimitTimesUtils.getPlayTimes(context, videoListLimit.videoListName + "ad_play_by_list_name");
            int limitPlayTimes = videoListLimit.limitPlayTimes;
            isIntercept = aDAlreadyPlayTimes >= limitPlayTimes;
            // The list name, not the ad's own id, is passed as the key suffix.
            recordIntercept(isIntercept, adConfigurationEntity, videoListLimit.videoListName);
        }
        return isIntercept;
    }

    /**
     * True when the remote switch for this provider and ad type holds a non-zero value; such an
     * ad neither loads nor plays (the same test the ad instances make).
     */
    public final boolean isDisabled(Ad ad) {
        AdInstanceConfig config = Preconditions.checkNotNull(ad, "adInstanceService can not be null").getConfig();
        // Every type except video, including types other than the two named, reads the
        // interstitial switch. For example, video provider 2 reads "2ad_video_status".
        String suffix = config.adType == EnumAdType.AD_TYPE_VIDEO ? "ad_video_status" : "ad_interstitial_status";
        return SPOneDayLimitTimesUtils.getInt(context, config.adProviderType + suffix) != 0;
    }

    /**
     * Video counts come from the rolling window of limitDays, interstitials from a per-key
     * counter, and any other type always counts 0.
     */
    private int getPlayedCount(Ad ad) {
        AdInstanceConfig config = ad.getConfig();
        int playedCount = 0;
        if (config.adType == EnumAdType.AD_TYPE_VIDEO) {
            // Uses the same limitDays * 24 hour window that onInstanceClosed prunes with.
            playedCount = SPOneDayLimitTimesUtils.getAdVideoPlayTimes(context, config.adProviderType, config.videoAdPlayTimesData.limitDays * 24);
        } else if (config.adType == EnumAdType.AD_TYPE_INTERSTITIAL) {
            playedCount = SPOneDayLimitTimesUtils.getPlayTimes(context, config.adProviderType + "ad_offer_install");
        }
        return playedCount;
    }

    private void recordIntercept(boolean isIntercept, AdInstanceConfig adInstanceEntity, String keySuffix) {
        // Only intercepted checks build a key.
        if (!isIntercept) return;
        String key = keySuffix;
        // With a VPN connected, the key gets a suffix, so "3" becomes "3_VPN".
        if (VpnUtils.isVpnConnected(context.getApplicationContext())) {
            key += "_VPN";
        }
        AdLogger adLogger = AdLogger.LoggerHolder.instance;
    }
}
