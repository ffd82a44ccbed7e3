/*
 * Base for one ad instance whose subclasses supply the network work through doInitAd, loadAd and
 * playAd. init must come first: it keeps the application context and the config and builds the key
 * from provider type and placement id, and later calls read both. setLoadListener runs the
 * subclass init at most once, checks a stored disable flag, then calls loadAd. setPlayListener
 * makes the same check before playAd. Subclasses report progress through setStatus or
 * updateStatus, which record the status and route it to the matching load or play callback, and a
 * load-start status also arms a timer that reports a timeout if the load is still pending when it
 * runs out.
 */
package me.elrania.baseadlibrary.ad.base;

import com.lifecycle.joybar.lifecyclelistener.util.Preconditions;
import android.content.Context;
import android.os.CountDownTimer;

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

public abstract class BaseAd extends BaseAdAdapter {
    /**
     * Null until init runs; most methods below dereference it, so calling them before init throws
     * a NullPointerException.
     */
    public AdInstanceConfig configuration;
    protected Context context;
    protected LoadListener loadListener;
    protected PlayListener playListener;
    /**
     * Normally changed through updateStatus, which also notifies listeners; a subclass assigning
     * this protected field directly skips that dispatch.
     */
    protected EnumAdStatus status = EnumAdStatus.AD_STATUS_UNKNOWN;

    /**
     * Holds at most one live timer: each new load start cancels the previous one before replacing
     * it.
     */
    private CountDownTimer timeoutTimer;
    /**
     * Set only after doInitAd returns, which keeps the subclass init to a single run per instance.
     */
    private boolean initialized;
    private AdInstanceConfigKey configKey;

    @Override
    public final void init(Context context, AdInstanceConfig adInstanceConfig) {
        // Keeps the application context rather than the caller's, so an instance does not hold on
        // to an Activity passed in.
        this.context = Preconditions.checkNotNull(context).getApplicationContext();
        // The message is formatted before the null check, so getAdTag is called on every init and
        // must work before any field is set.
        this.configuration = Preconditions.checkNotNull(adInstanceConfig, String.format("%s configuration can not be initialized with null , have you declared it in your ADManager?", new Object[]{getAdTag()}));
        // The key uses only provider type and placement id, so two configs that differ in other
        // settings give equal keys.
        this.configKey = new AdInstanceConfigKey(adInstanceConfig.adProviderType, adInstanceConfig.adPlacementId);
    }

    protected abstract String getAdTag();

    @Override
    public final EnumAdStatus getStatus() {
        return this.status;
    }

    public final void setStatus(EnumAdStatus enumAdStatus) {
        // Sends an empty string as the payload, which is what failure callbacks then receive in
        // their AdError.
        updateStatus(enumAdStatus, "");
    }

    public final void updateStatus(EnumAdStatus enumAdStatus, Object obj) {
        // The field is written before dispatch, so a listener that calls getStatus from its
        // callback already sees the new status.
        this.status = enumAdStatus;
        dispatchStatus(enumAdStatus, obj);
    }

    /**
     * Maps each status to at most one callback. Failure statuses wrap the matching LoadError or
     * PlayError code and message, the config and the payload in an AdError. Any status not tested
     * here, such as the initial unknown one, only changes the field.
     */
    private void dispatchStatus(EnumAdStatus enumAdStatus, Object obj) {
        if (enumAdStatus == EnumAdStatus.AD_STATUS_LOAD_NOT_INIT) {
            getAdTag();
            if (this.loadListener != null) {
                this.loadListener.onLoadFailed(new AdError(LoadError.AD_IS_NOT_INIT.getErrorCode(), LoadError.AD_IS_NOT_INIT.getErrorMsg(), this.configuration, obj));
            }
        } else if (enumAdStatus == EnumAdStatus.AD_STATUS_LOAD_IS_LOADING) {
            getAdTag();
            if (this.loadListener != null) {
                this.loadListener.onLoadFailed(new AdError(LoadError.AD_IS_LOADING.getErrorCode(), LoadError.AD_IS_LOADING.getErrorMsg(), this.configuration, obj));
            }
        } else if (enumAdStatus == EnumAdStatus.AD_STATUS_LOAD_START) {
            getAdTag();
            // The timer starts even when no load listener is set, and before onLoadStart runs;
            // onFinish checks its listener itself.
            startLoadTimeout(this.configuration.loadTimeoutMilliseconds, this.loadListener);
            if (this.loadListener != null) {
                AdLogger tracker = AdLogger.LoggerHolder.instance;
                this.loadListener.onLoadStart(this.configuration);
            }
        } else if (enumAdStatus == EnumAdStatus.AD_STATUS_LOAD_FAIL) {
            getAdTag();
            if (this.loadListener != null) {
                this.loadListener.onLoadFailed(new AdError(LoadError.AD_LOAD_FAILED.getErrorCode(), LoadError.AD_LOAD_FAILED.getErrorMsg(), this.configuration, obj));
            }
        } else if (enumAdStatus == EnumAdStatus.AD_STATUS_LOAD_LOAD_READY) {
            getAdTag();
            if (this.loadListener != null) {
                // The payload is dereferenced here, so a load-ready status needs a non-null
                // payload; setStatus supplies an empty string.
                if (LOAD_READY_TAG.equals(obj.toString())) {
                    AdLogger tracker = AdLogger.LoggerHolder.instance;
                } else {
                    AdLogger tracker = AdLogger.LoggerHolder.instance;
                }
                this.loadListener.onLoadReady(this.configuration);
            }
        } else if (enumAdStatus == EnumAdStatus.AD_STATUS_PLAY_NOT_INIT) {
            getAdTag();
            if (this.playListener != null) {
                this.playListener.onPlayFailed(new AdError(PlayError.AD_IS_NOT_INIT.getErrorCode(), PlayError.AD_IS_NOT_INIT.getErrorMsg(), this.configuration, obj));
            }
        } else if (enumAdStatus == EnumAdStatus.AD_STATUS_PLAY_IS_NOT_READY) {
            getAdTag();
            if (this.playListener != null) {
                this.playListener.onPlayFailed(new AdError(PlayError.AD_DO_NOT_LOADED.getErrorCode(), PlayError.AD_DO_NOT_LOADED.getErrorMsg(), this.configuration, obj));
            }
        } else if (enumAdStatus == EnumAdStatus.AD_STATUS_PLAY_PLAY_ERROR) {
            getAdTag();
            if (this.playListener != null) {
                AdLogger tracker = AdLogger.LoggerHolder.instance;
                this.playListener.onPlayFailed(new AdError(PlayError.AD_PLAY_FAILED.getErrorCode(), PlayError.AD_PLAY_FAILED.getErrorMsg(), this.configuration, obj));
            }
        } else if (enumAdStatus == EnumAdStatus.AD_STATUS_PLAY_START) {
            getAdTag();
            if (this.playListener != null) {
                AdLogger tracker = AdLogger.LoggerHolder.instance;
                this.playListener.onPlayStart(this.configuration);
            }
        } else if (enumAdStatus == EnumAdStatus.AD_STATUS_PLAY_IS_PLAYING) {
            getAdTag();
            if (this.playListener != null) {
                AdLogger tracker = AdLogger.LoggerHolder.instance;
                this.playListener.onAlreadyPlaying(this.configuration);
            }
        } else if (enumAdStatus == EnumAdStatus.AD_STATUS_PLAY_CLOSED) {
            getAdTag();
            if (this.playListener != null) {
                AdLogger tracker = AdLogger.LoggerHolder.instance;
                this.playListener.onClosed(this.configuration);
            }
        } else if (enumAdStatus == EnumAdStatus.AD_STATUS_PLAY_COMPLETE) {
            getAdTag();
            if (this.playListener != null) {
                AdLogger tracker = AdLogger.LoggerHolder.instance;
                this.playListener.onComplete(this.configuration);
            }
        } else if (enumAdStatus == EnumAdStatus.AD_STATUS_CLICK_AD) {
            getAdTag();
            this.playListener.onClick(this.configuration);
        }
    }

    /**
     * Because the flag is set after doInitAd, a doInitAd that throws leaves it false and the next
     * call tries again.
     */
    private void initAdOnce() {
        if (!this.initialized) {
            doInitAd();
            this.initialized = true;
            return;
        }
        getAdTag();
    }

    @Override
    public final void initAd() {
        // When init is not delayed it happens now; otherwise nothing runs here and setLoadListener
        // performs the first init.
        if (!this.configuration.isDelayInitUntilLoad) {
            initAdOnce();
        } else if (!this.initialized) {
            getAdTag();
        } else {
            getAdTag();
        }
    }

    @Override
    public final void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
        // Init runs before the disable check, so even a disabled ad gets its subclass init.
        initAdOnce();
        // A disabled ad reports a load failure at once and loadAd is not called.
        if (isAdDisabled()) {
            updateStatus(EnumAdStatus.AD_STATUS_LOAD_FAIL, "this ad is disable,did not load");
            return;
        }
        try {
            // An exception thrown directly from loadAd is turned into a load-failure status with a
            // fixed payload rather than leaving the caller.
            loadAd();
        } catch (Exception e) {
            getAdTag();
            StringBuilder sb = new StringBuilder("load exception_");
            sb.append(e.getMessage());
            updateStatus(EnumAdStatus.AD_STATUS_LOAD_FAIL, "ad load exception");
        }
    }

    @Override
    public final void setPlayListener(PlayListener playListener) {
        // Unlike setLoadListener this does not run the subclass init, so a play relies on an
        // earlier initAd or setLoadListener. Each call starts a new play attempt.
        this.playListener = playListener;
        if (isAdDisabled()) {
            updateStatus(EnumAdStatus.AD_STATUS_PLAY_PLAY_ERROR, "this ad is disable,did not play");
            return;
        }
        try {
            // An exception thrown directly from playAd becomes a play-error status with a fixed
            // payload.
            playAd();
        } catch (Exception e) {
            getAdTag();
            StringBuilder sb = new StringBuilder("play exception_");
            sb.append(e.getMessage());
            updateStatus(EnumAdStatus.AD_STATUS_PLAY_PLAY_ERROR, "ad play exception");
        }
    }

    protected abstract void loadAd();

    protected abstract void playAd();

    @Override
    public final AdInstanceConfig getConfig() {
        return this.configuration;
    }

    @Override
    public final AdInstanceConfigKey getAdKey() {
        return this.configKey;
    }

    private boolean isAdDisabled() {
        // The flag key is the provider type with the suffix appended and no separator, e.g. type 3
        // reads "3ad_interstitial_status"; any nonzero value counts as disabled.
        return SPOneDayLimitTimesUtils.getInt(this.context, this.configuration.adProviderType + "ad_interstitial_status") != 0;
    }

    protected abstract void doInitAd();

    // Reports a load timeout unless the load ended (ready, failed or playing) in time.
    private void startLoadTimeout(long timeoutMillis, final LoadListener listener) {
        // A timeout of 0 turns the timer off and also leaves any earlier timer running; the
        // builder default is 3000.
        if (timeoutMillis != 0) {
            if (this.timeoutTimer != null) {
                this.timeoutTimer.cancel();
            }
            // Ticks every 50 ms but onTick does nothing; only onFinish matters.
            this.timeoutTimer = new CountDownTimer(timeoutMillis, 50) {
                @Override
                public final void onTick(long millisUntilFinished) {
                }

                @Override
                public final void onFinish() {
                    // Status is read when the timer fires; only a load that is still pending gets a
                    // timeout report, not one that failed, became ready or went on to play.
                    if (listener != null && (BaseAd.this.getStatus() == EnumAdStatus.AD_STATUS_LOAD_START || BaseAd.this.getStatus() == EnumAdStatus.AD_STATUS_LOAD_IS_LOADING)) {
                        // The listener captured when the timer started is used, not the current
                        // field, so if setLoadListener replaced it in between, the earlier
                        // listener gets the timeout. The payload is the pending status, load start
                        // or loading.
                        listener.onLoadFailed(new AdError(LoadError.AD_LOAD_TIMEOUT.getErrorCode(), LoadError.AD_LOAD_TIMEOUT.getErrorMsg(), BaseAd.this.configuration, BaseAd.this.getStatus()));
                    }
                }
            };
            this.timeoutTimer.start();
        }
    }
}
