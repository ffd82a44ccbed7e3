package com.elrania.adlibrary.ad.network.admob;

/**
 * AdMob slot of provider type 111; behaves as AdProvider110 (never fills in this build).
 */
public class AdProvider111 extends AdProvider110 {
}
