package com.elrania.adlibrary.ad.network.inmobi;

import com.elrania.adlibrary.inmobi.InMobiInterstitialAd;

/**
 * InMobi interstitial of provider type 326: the InMobi interstitial adapter with this type's ids.
 */
public class AdProvider326 extends InMobiInterstitialAd {
}
