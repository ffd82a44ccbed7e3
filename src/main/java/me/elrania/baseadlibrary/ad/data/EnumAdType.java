/*
 * Declares the two ad kinds as plain constants with no fields.
 */
package me.elrania.baseadlibrary.ad.data;

/**
 * Kind of ad: rewarded video or interstitial. Play limits are counted per kind.
 */
public enum EnumAdType {
    AD_TYPE_VIDEO,
    AD_TYPE_INTERSTITIAL
}
