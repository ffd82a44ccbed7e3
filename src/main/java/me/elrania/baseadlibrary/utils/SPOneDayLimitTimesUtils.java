/*
 * Counts events per key for the current local day in one private SharedPreferences file. Beside
 * each count it stores a sibling key holding the date string, and a count is trusted only while
 * that date equals today. It also counts timed video plays from a separate serialized store read
 * through ObjectStoreUtils. Writes use apply(), so the next read already sees them.
 */
package me.elrania.baseadlibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Per-day play counters and switches of the ad library, kept in SharedPreferences. A day counter
 * stores its day next to the count and reads 0 once the local date has changed.
 */
public final class SPOneDayLimitTimesUtils {
    static final String FILE_NAME = "sp_one_day_limit_times";
    /**
     * Example: the count for key k is stored under k and its day under k_day.
     */
    static final String DAY_SUFFIX = "_day";
    private static final String VIDEO_FILE_NAME = "video_ad_play_times_file";
    private static final String VIDEO_KEY_SUFFIX = "video_ad_play_times_data";

    private SPOneDayLimitTimesUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    private static String today() {
        // A new formatter per call uses the default time zone, so the day turns at local midnight
        // and no formatter is shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    /**
     * A stored switch value, 0 when never written.
     */
    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    /**
     * Today's count for the key.
     */
    public static int getPlayTimes(Context context, String key) {
        SharedPreferences sp = prefs(context);
        // A day string that was never written also differs from today and gives 0.
        if (!today().equals(sp.getString(key + DAY_SUFFIX, null))) {
            return 0;
        }
        return sp.getInt(key, 0);
    }

    /**
     * Adds one to today's count; the first play of a new day starts again at 1.
     */
    public static void addPlayTimes(Context context, String key) {
        // Example: a stored 3 under an older day reads as 0, so 1 is written with today's date; a
        // stored 3 under today's date becomes 4.
        int times = getPlayTimes(context, key) + 1;
        prefs(context).edit().putString(key + DAY_SUFFIX, today()).putInt(key, times).apply();
    }

    /**
     * Number of plays of this provider's video ads stored by ProxyManager that lie within the last
     * periodHours.
     */
    public static int getAdVideoPlayTimes(Context context, int adProviderType, int periodHours) {
        // The key is the provider number followed by the suffix, e.g. provider 5 reads the entry
        // 5video_ad_play_times_data.
        Object stored = ObjectStoreUtils.readObject(context, VIDEO_FILE_NAME, adProviderType + VIDEO_KEY_SUFFIX);
        // Missing, undecodable or wrongly typed data counts as zero plays.
        if (!(stored instanceof VideoPlaySaveInfo)) {
            return 0;
        }
        long now = System.currentTimeMillis();
        // 60L makes the product a long: 24 hours gives 86,400,000 ms, and int arithmetic would
        // overflow from 597 hours up.
        long period = periodHours * 60L * 60 * 1000;
        int count = 0;
        for (Long time : ((VideoPlaySaveInfo) stored).playTimeList) {
            // Null entries are skipped, and a play exactly period ms old still counts.
            if (time != null && now - time <= period) {
                count++;
            }
        }
        return count;
    }

    /**
     * Times (ms) of the video plays of one provider, stored serialized.
     */
    public static class VideoPlaySaveInfo implements Serializable {
        /**
         * A fixed serialVersionUID keeps stored data readable as long as the class stays
         * serialization-compatible.
         */
        private static final long serialVersionUID = 1L;
        public List<Long> playTimeList = new ArrayList<>();

        public VideoPlaySaveInfo() {
        }
    }
}
