/*
 * Every step of this slot is a stub. Initialisation does nothing, loading reports failure with a
 * reason through updateStatus, and playing sets the not-ready status through setStatus;
 * AdProvider111 inherits all three.
 */
package com.elrania.adlibrary.ad.network.admob;

import me.elrania.baseadlibrary.ad.base.BaseAd;
import me.elrania.baseadlibrary.ad.data.EnumAdStatus;

/**
 * AdMob slot of provider type 110. No AdMob SDK is part of this build, so the slot never fills:
 * a load reports LOAD_FAIL and a play NOT_READY.
 */
public class AdProvider110 extends BaseAd {

    @Override
    protected String getAdTag() {
        return "AdMob110";
    }

    @Override
    protected void doInitAd() {
    }

    @Override
    protected void loadAd() {
        updateStatus(EnumAdStatus.AD_STATUS_LOAD_FAIL, "no AdMob SDK in this build");
    }

    @Override
    protected void playAd() {
        setStatus(EnumAdStatus.AD_STATUS_PLAY_IS_NOT_READY);
    }
}
