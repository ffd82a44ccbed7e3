/*
 * Holds the event name strings passed to IDataTracker methods, which DTUtil sends as the Flurry
 * event name and as the "eventName" map entry. DTUtil itself reads the recommended-site,
 * page-view, load-URL and file-video-back names; callers supply the others through the eventName
 * parameters.
 */
package me.vd.lib.log.api

object EventNames {

    /**
     * Every entry here is a plain val rather than const, so reads go through the object instead of
     * being inlined as compile-time constants.
     */
    val video_play = "video_play"

    val video_share = "video_share"

    val click_video_download = "click_video_download"

    val video_download_cancel = "video_download_cancel"

    val video_download = "video_download"

    val EVENT_CLICK_RECOMMENDED_SITE = "event_click_recommended_site"

    val EVENT_PAGE_VIEW = "event_pageview"

    val EVENT_LOAD_URL = "event_load_url"

    val EVENT_AD_SHOWING = "event_ad_showing"

    val EVENT_AD_CLOSE = "event_ad_close"

    val EVENT_AD_CLICK = "event_ad_click"

    val EVENT_AD_COMPLETE = "event_ad_complete"

    val EVENT_FIND_TIKTOK_CANCEL = "find_tiktok_cancel"

    val EVENT_FIND_TIKTOK_DOWNLOAD = "find_tiktok_download"

    val EVENT_DOWNLOAD_TIKTOK = "download_tiktok"

    val EVENT_VISIT_TIKTOK = "visit_tiktok"

    val EVENT_TIKTOK_LINK_CANCEL = "tiktok_link_cancel"

    val EVENT_TIKTOK_DOWNLOAD_WITHWATERMARK = "tiktok_download_withwatermark"

    val EVENT_TIKTOK_DOWNLOAD_WITHOUTWATERMARK = "tiktok_download_withoutwatermark"

    val EVENT_OPENAPP: String = "openapp"

    val EVENT_CLICK_HOME_TAB: String = "click_home_tab"

    val EVENT_CLICK_FILE_TAB: String = "click_file_tab"

    val EVENT_FILE_VIDEO_BACK: String = "file_video_back"

    val EVENT_CLICK_DOWNLOAD_BUTTON: String = "click_download_button"

    val EVENT_CLICK_GOHOME: String = "click_gohome";

}
