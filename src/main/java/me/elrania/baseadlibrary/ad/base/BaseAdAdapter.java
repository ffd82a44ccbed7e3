/*
 * Gives default bodies for Ad: void methods do nothing and getters return null, so a subclass
 * needs only what it uses. BaseAd overrides all seven as final.
 */
package me.elrania.baseadlibrary.ad.base;

import android.content.Context;

import me.elrania.baseadlibrary.ad.contract.Ad;
import me.elrania.baseadlibrary.ad.contract.LoadListener;
import me.elrania.baseadlibrary.ad.contract.PlayListener;
import me.elrania.baseadlibrary.ad.data.EnumAdStatus;
import me.elrania.baseadlibrary.ad.config.AdInstanceConfig;
import me.elrania.baseadlibrary.ad.config.AdInstanceConfigKey;

public abstract class BaseAdAdapter implements Ad {
    /**
     * BaseAd compares a load-ready payload's toString with this value to pick between its two
     * load-ready branches.
     */
    public static String LOAD_READY_TAG = "ad_call_back_load_ready";

    @Override
    public void init(Context context, AdInstanceConfig adInstanceConfig) {
    }

    @Override
    public void initAd() {
    }

    @Override
    public void setLoadListener(LoadListener loadListener) {
    }

    @Override
    public void setPlayListener(PlayListener playListener) {
    }

    @Override
    public AdInstanceConfig getConfig() {
        return null;
    }

    @Override
    public EnumAdStatus getStatus() {
        return null;
    }

    @Override
    public AdInstanceConfigKey getAdKey() {
        return null;
    }
}
