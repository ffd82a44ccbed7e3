/*
 * Plain holder with public fields and no checks; limitPlayTimes is 0 until set.
 */
package me.elrania.baseadlibrary.ad.manager.limit;

/**
 * Daily play limit shared by the video ads of one named list.
 */
public class VideoListLimitData {
    public String videoListName;
    public int limitPlayTimes;
}
