/*
 * Only names are defined here, with no data or transition rules; which listener gets a status is
 * decided by its prefix group, not by a field.
 */
package me.elrania.baseadlibrary.ad.data;

/**
 * States one ad instance moves through. LOAD_* states go to the load listener, PLAY_* states and
 * CLICK_AD to the play listener.
 */
public enum EnumAdStatus {
    AD_STATUS_UNKNOWN,
    AD_STATUS_LOAD_NOT_INIT,
    AD_STATUS_LOAD_IS_LOADING,
    AD_STATUS_LOAD_START,
    AD_STATUS_LOAD_FAIL,
    AD_STATUS_LOAD_LOAD_READY,
    AD_STATUS_PLAY_NOT_INIT,
    AD_STATUS_PLAY_IS_NOT_READY,
    AD_STATUS_PLAY_PLAY_ERROR,
    AD_STATUS_PLAY_START,
    AD_STATUS_PLAY_IS_PLAYING,
    AD_STATUS_PLAY_CLOSED,
    AD_STATUS_PLAY_COMPLETE,
    AD_STATUS_CLICK_AD
}
