/*
 * Maps integer provider type codes to the adapter classes that InterstitialAdManager places in
 * each config's clazz field. The table is filled once in the static initializer and is only read
 * afterwards. A code with no entry looks up as null, so callers must either check with hasAdClass
 * or handle a null class.
 */
package com.elrania.adlibrary.ad.strategy;

import android.util.SparseArray;

import com.elrania.adlibrary.inmobi.InMobiInterstitialAd;
import com.elrania.adlibrary.inmobi.InMobiInterstitialAdAlt;
import com.elrania.adlibrary.adcolony.AdColonyInterstitialService;
import com.elrania.adlibrary.adcolony.AdColonyVideo;
import com.elrania.adlibrary.ad.network.admob.AdProvider110;
import com.elrania.adlibrary.ad.network.admob.AdProvider111;
import com.elrania.adlibrary.applovin.AppLovinIncentivized;
import com.elrania.adlibrary.applovin.AppLovinInterstitial;
import com.elrania.adlibrary.ad.network.inmobi.AdProvider326;
import com.elrania.adlibrary.ad.network.inmobi.AdProvider327;

import me.elrania.baseadlibrary.ad.base.BaseAdAdapter;

public final class AdClassRegistry {
    /**
     * Keyed by provider type code; SparseArray keeps the int keys unboxed.
     */
    private static SparseArray<Class<? extends BaseAdAdapter>> adClassMap;

    static {
        adClassMap = new SparseArray<>();
        adClassMap.put(1238, AdColonyInterstitialService.class);
        adClassMap.put(36, AppLovinIncentivized.class);
        adClassMap.put(4, AdColonyVideo.class);
        adClassMap.put(111, AdProvider111.class);
        adClassMap.put(110, AdProvider110.class);
        adClassMap.put(1239, AppLovinInterstitial.class);
        adClassMap.put(326, AdProvider326.class);
        adClassMap.put(327, AdProvider327.class);
        adClassMap.put(1241, InMobiInterstitialAd.class);
        adClassMap.put(1242, InMobiInterstitialAdAlt.class);
    }

    /**
     * Returns null for an unregistered code: getAdClass(28) gives null, because 28 has no entry
     * even though InterstitialAdManager builds configs for it.
     */
    public static Class getAdClass(int type) {
        return adClassMap.get(type);
    }

    /**
     * Every registered value is a class literal and never null, so a null lookup here means only
     * that the code is absent.
     */
    public static boolean hasAdClass(int type) {
        return adClassMap.get(type) != null;
    }

}
