package com.elrania.adlibrary.ad.network.inmobi;

import com.elrania.adlibrary.inmobi.InMobiInterstitialAdAlt;

/**
 * InMobi rewarded ad of provider type 327: the rewarded InMobi adapter with this type's ids.
 */
public class AdProvider327 extends InMobiInterstitialAdAlt {
}
