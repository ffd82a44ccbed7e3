package me.elrania.baseadlibrary.ad.event.data;

/**
 * Counters of one queue run, handed to AdEventListener when a load run or a play run ends.
 */
public class AdEventData {
    /**
     * Ads that became ready during the current load run.
     */
    public int loadCount;
    /**
     * Ads that were closed after playing during the current play run.
     */
    public int playCount;
}
