/*
 * Stand-in for the AppNext native ads SDK (com.appnext.nativeads / com.appnext.core): only the
 * members the native ad loader calls. No network: a load reports onError(NO_ADS) unless a test has
 * called NativeAd.setFill(title, description, storeDownloads). Callbacks arrive on the main looper.
 */
package com.appnext.core;

public enum AppnextAdCreativeType {
    STATIC, VIDEO
}
