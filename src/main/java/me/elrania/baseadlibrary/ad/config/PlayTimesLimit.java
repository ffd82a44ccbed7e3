/*
 * Fixed pair of a maximum play count and a day window, compared by value. hashCode XORs the hashes
 * of both numbers' decimal strings, so equal pairs hash alike; the builder default is maxTimes
 * 1073741824 over 1 day.
 */
package me.elrania.baseadlibrary.ad.config;

public final class PlayTimesLimit {
    public final int limitDays;
    public final int maxTimes;

    @Override
    public final int hashCode() {
        return String.valueOf(this.maxTimes).hashCode() ^ String.valueOf(this.limitDays).hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof PlayTimesLimit)) {
            return false;
        }

        PlayTimesLimit playTimesLimitData = (PlayTimesLimit) obj;
        if (this.maxTimes != playTimesLimitData.maxTimes || this.limitDays != playTimesLimitData.limitDays) {
            return false;
        }
        return true;
    }

    /**
     * Argument order is maxTimes first, then limitDays, the reverse of the field order above.
     */
    public PlayTimesLimit(int maxTimes, int limitDays) {
        this.maxTimes = maxTimes;
        this.limitDays = limitDays;
    }
}
