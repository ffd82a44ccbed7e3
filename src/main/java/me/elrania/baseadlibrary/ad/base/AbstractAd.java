/*
 * Base for one ad placement. It keeps the application context and config from init, holds a single
 * current status, and turns each status change into a callback on the current load or play
 * listener. The expected order is init, then optionally initAd, then setLoadListener to run doLoad
 * and later setPlayListener to run doPlay. Subclasses supply doInit, doLoad and doPlay, and status
 * changes go through notifyStatus or updateStatus. A LOAD_START status arms a countdown that
 * reports a timeout if the status is still start or loading when it ends.
 */
package me.elrania.baseadlibrary.ad.base;

import android.content.Context;
import android.os.CountDownTimer;

import com.lifecycle.joybar.lifecyclelistener.util.Preconditions;

import me.elrania.baseadlibrary.ad.contract.LoadListener;
import me.elrania.baseadlibrary.ad.contract.PlayListener;
import me.elrania.baseadlibrary.ad.data.EnumAdStatus;
import me.elrania.baseadlibrary.ad.config.AdInstanceConfig;
import me.elrania.baseadlibrary.ad.config.AdInstanceConfigKey;
import me.elrania.baseadlibrary.exception.data.AdError;
import me.elrania.baseadlibrary.exception.data.LoadError;
import me.elrania.baseadlibrary.exception.data.PlayError;
import me.elrania.baseadlibrary.utils.AdLogger;
import me.elrania.baseadlibrary.utils.SPOneDayLimitTimesUtils;

public abstract class AbstractAd extends BaseAdAdapter {
    /**
     * Stays UNKNOWN until the first updateStatus call, which overwrites it; getStatus and the
     * timeout both read this value.
     */
    protected EnumAdStatus status = EnumAdStatus.AD_STATUS_UNKNOWN;

    // 超时的计时器
    private CountDownTimer timer;
    protected LoadListener loadListener;
    protected PlayListener playListener;
    protected AdInstanceConfig config;
    protected Context context;

    protected abstract String getAdName();

    protected abstract void doInit();

    protected abstract void doLoad();

    protected abstract void doPlay();

    @Override
    public final void init(Context context ,AdInstanceConfig config) {
        // The application context is stored instead of the caller's, so the ad outlives no
        // activity it was given.
        this.context = Preconditions.checkNotNull(context).getApplicationContext();
        this.config =Preconditions.checkNotNull(config,String.format("%s configuration can not be initialized with null , have you declared it in your ADManager?", getAdName()));
        // Built from the same provider type and placement id pair that AdCache keys its map with.
        this.adKey = new AdInstanceConfigKey(config.adProviderType,config.adPlacementId);
    }


    private AdInstanceConfigKey adKey;
    /**
     * Set by ensureInit, so doInit runs at most once per instance whichever of initAd or
     * setLoadListener gets there first.
     */
    private boolean initialized;


    @Override
    public EnumAdStatus getStatus (){
        return this.status;
    }

    public final void notifyStatus(EnumAdStatus status){
        this.updateStatus(status,"");
    }

    /**
     * The status is stored before dispatch, so a listener that calls getStatus inside its callback
     * already sees the new value; object becomes the extra of any AdError built.
     */
    public final void updateStatus(EnumAdStatus status ,Object object){
        this.status = status;
        this.dispatchStatus(status,object);
    }

    /**
     * Maps each status to one listener callback; a status not listed here, such as UNKNOWN, only
     * changes the stored value and notifies nobody.
     */
    private void dispatchStatus(EnumAdStatus status,Object object) {
        if (status == EnumAdStatus.AD_STATUS_LOAD_NOT_INIT) {
            getAdName();
            if (loadListener != null){
                loadListener.onLoadFailed(new AdError(LoadError.AD_IS_NOT_INIT.getErrorCode(),LoadError.AD_IS_NOT_INIT.getErrorMsg(),config,object));
            }
        }else if (status == EnumAdStatus.AD_STATUS_LOAD_IS_LOADING) {
            getAdName();
            if (loadListener != null){
                loadListener.onLoadFailed(new AdError(LoadError.AD_IS_LOADING.getErrorCode(),LoadError.AD_IS_LOADING.getErrorMsg(),config,object));
            }
        }else if (status == EnumAdStatus.AD_STATUS_LOAD_START) {
            getAdName();
            // The timeout is armed before onLoadStart and even when no load listener is set,
            // capturing whichever listener is current at this moment.
            startTimeout(config.loadTimeoutMilliseconds,this.loadListener);
            if (loadListener != null){
                AdLogger logger = AdLogger.LoggerHolder.instance;
                loadListener.onLoadStart(config);
            }
        }else if (status == EnumAdStatus.AD_STATUS_LOAD_FAIL) {
            getAdName();
            if (loadListener != null){
                loadListener.onLoadFailed(new AdError(LoadError.AD_LOAD_FAILED.getErrorCode(),LoadError.AD_LOAD_FAILED.getErrorMsg(),config,object));
            }
        } else if (status == EnumAdStatus.AD_STATUS_LOAD_LOAD_READY) {
            getAdName();
            if (loadListener != null){
                if ((LOAD_READY_TAG.equals(object))){
                    AdLogger logger = AdLogger.LoggerHolder.instance;
                }else{
                    AdLogger logger = AdLogger.LoggerHolder.instance;
                }
                loadListener.onLoadReady(config);
            }
        }else if (status == EnumAdStatus.AD_STATUS_PLAY_NOT_INIT) {
            getAdName();
            if (playListener != null){
                playListener.onPlayFailed(new AdError(PlayError.AD_IS_NOT_INIT.getErrorCode(),PlayError.AD_IS_NOT_INIT.getErrorMsg(),config,object));
            }
        }else if (status == EnumAdStatus.AD_STATUS_PLAY_IS_NOT_READY) {
            getAdName();
            if (playListener != null){
                playListener.onPlayFailed(new AdError(PlayError.AD_DO_NOT_LOADED.getErrorCode(),PlayError.AD_DO_NOT_LOADED.getErrorMsg(),config,object));
            }
        } else if (status == EnumAdStatus.AD_STATUS_PLAY_PLAY_ERROR) {
            getAdName();
            if (playListener != null){
                AdLogger logger = AdLogger.LoggerHolder.instance;
                playListener.onPlayFailed(new AdError(PlayError.AD_PLAY_FAILED.getErrorCode(),PlayError.AD_PLAY_FAILED.getErrorMsg(),config,object));
            }
        }else if (status == EnumAdStatus.AD_STATUS_PLAY_START) {
            getAdName();
            if (playListener != null){
                AdLogger logger = AdLogger.LoggerHolder.instance;
                playListener.onPlayStart(config);
            }
        }else if (status == EnumAdStatus.AD_STATUS_PLAY_IS_PLAYING) {
            getAdName();
            if (playListener != null){
                AdLogger logger = AdLogger.LoggerHolder.instance;
                playListener.onAlreadyPlaying(config);
            }
        }else if (status == EnumAdStatus.AD_STATUS_PLAY_CLOSED) {
            getAdName();
            if (playListener != null){
                AdLogger logger = AdLogger.LoggerHolder.instance;
                playListener.onClosed(config);
            }
        }else if (status == EnumAdStatus.AD_STATUS_PLAY_COMPLETE) {
            getAdName();
            if (playListener != null){
                AdLogger logger = AdLogger.LoggerHolder.instance;
                playListener.onComplete(config);
            }

        }else if (status == EnumAdStatus.AD_STATUS_CLICK_AD) {
            getAdName();
            playListener.onClick(config);
        }
    }

    private void ensureInit() {
        if (!initialized) {
            doInit();
            initialized = true;
        }
    }

    @Override
    public final void initAd() {
        // With delayed init nothing is initialised here; doInit then runs from ensureInit in
        // setLoadListener.
        if (config.isDelayInitUntilLoad) {  // 如果需要延迟初始化，推迟到load时再初始化
            if (!initialized) {
                getAdName();
            }else {
                getAdName();
            }
        }else{     // 如果不需要延迟加载，初始化即当前调用
            getAdName();
            ensureInit();
        }
    }

    @Override
    public final void setLoadListener(LoadListener listener) {

        this.loadListener = listener;

        // Initialisation runs before the disabled check, so a disabled ad is still initialised
        // once.
        ensureInit();

        // A disabled ad never reaches doLoad; the listener gets a load failure whose extra is this
        // reason string.
        if (isDisabled()){
            updateStatus(EnumAdStatus.AD_STATUS_LOAD_FAIL,"this ad is disable,did not load");
            return;
        }

        try {
            // Any exception thrown by doLoad is turned into a LOAD_FAIL status instead of reaching
            // the caller.
            doLoad();
        } catch (Exception e) {
            getAdName();
            updateStatus(EnumAdStatus.AD_STATUS_LOAD_FAIL,"ad load exception");
        }
    }



    @Override
    public final void setPlayListener(PlayListener listener) {

        // There is no ensureInit here, so doInit has run only if initAd or setLoadListener was
        // called earlier.
        this.playListener = listener;

        if (isDisabled()){
            updateStatus(EnumAdStatus.AD_STATUS_PLAY_PLAY_ERROR,"this ad is disable,did not play");
            return;
        }

        try {
            doPlay();
        } catch (Exception e) {
            getAdName();
            updateStatus(EnumAdStatus.AD_STATUS_PLAY_PLAY_ERROR,"ad play exception");

        }

    }

    @Override
    public final AdInstanceConfig  getConfig() {
        return config;
    }

    @Override
    public final AdInstanceConfigKey getAdKey() {
        return adKey;
    }


    private boolean isDisabled(){
        // The ad counts as disabled when the stored int under the provider type joined with
        // "ad_video_status" is anything other than 0.
        return SPOneDayLimitTimesUtils.getInt(context,config.adProviderType + "ad_video_status") != 0;
    }

    /**
     * 广告加载超时
     */
    private void startTimeout(long time, final LoadListener listener) {
        getAdName();
        // A zero timeout means no timer; any timer armed by an earlier load is left running.
        if(time == 0) {
            return;
        }
        // Cancelling the previous timer keeps at most one pending timeout per ad.
        if(timer != null) {
            timer.cancel();
        }
        // onFinish fires after the full time and ticks every 50 ms do nothing; for a
        // loadTimeoutMilliseconds of 5000, the check runs about 5 s after LOAD_START.
        timer = new CountDownTimer(time, 50) {

            @Override
            public void onTick(long leftTime) {

            }

            @Override
            public void onFinish() {
                // A timeout is reported, with the current status as extra, only while the load is
                // still pending; a load that failed, became ready or went on to play has had its
                // outcome.
                if (getStatus() != EnumAdStatus.AD_STATUS_LOAD_START && getStatus() != EnumAdStatus.AD_STATUS_LOAD_IS_LOADING) {
                    return;
                }
                if (listener != null) {
                    // The extra is the status at the moment the timer ran out, either LOAD_START
                    // or LOAD_IS_LOADING.
                    listener.onLoadFailed(new AdError(LoadError.AD_LOAD_TIMEOUT.getErrorCode(), LoadError.AD_LOAD_TIMEOUT.getErrorMsg(), config,getStatus()));
                }
            }
        };
        timer.start();
    }
}
