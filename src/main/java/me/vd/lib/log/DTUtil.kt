/*
 * Sends analytics events to Flurry and mirrors most of them to GLog and, optionally, a toast. All
 * configuration lives in the companion object, so every instance shares one context, toast flag
 * and BaseDT. initFlurry should run first, since it builds the Flurry session and supplies the
 * context that toasts need. Each event method starts from getCommonMap, adds its own keys, then
 * passes the map to FlurryAgent.logEvent and, except for ad events, to onLog.
 */
package me.vd.lib.log

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.flurry.android.FlurryAgent
import me.dt.libbase.json.JsonUtils
import me.vd.lib.log.api.EventNames
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.api.model.BaseDT
import me.vd.lib.log.glog.GLog
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

class DTUtil : IDataTracker {
    companion object {
        /**
         * Shared by all instances; initFlurryUserInfo and setAppFlyerInfo mutate this object in
         * place, while initBaseData swaps in a new one, so calling initBaseData after them drops
         * the user id and app flyer info they set.
         */
        private var baseDT = BaseDT()
        /**
         * Set only by initFlurry; while it is null, onLog skips the toast even when
         * shouldShowToast is true.
         */
        private var context: Context? = null
        private var shouldShowToast: Boolean = false
        private var isDebug: Boolean = false

        fun initFlurry(
            context: Context,
            isDebug: Boolean,
            apiKey: String,
            shouldShowToast: Boolean = false
        ) {
            DTUtil.context = context
            DTUtil.shouldShowToast = shouldShowToast
            DTUtil.isDebug = isDebug
            // Flurry's own SDK logging is switched on only when isDebug is true.
            FlurryAgent.Builder()
                .withLogEnabled(isDebug)
                .build(context, apiKey)
        }

        fun initFlurryUserInfo(
            userId: Long,
            deviceId: String
        ) {
            // Flurry receives the id as text, while baseDT keeps the Long, so the id also appears
            // inside the baseDT JSON of every later event.
            FlurryAgent.setUserId(userId.toString())
            FlurryAgent.UserProperties.add("deviceId", deviceId)
            baseDT.setUserId(userId)
        }

        fun initBaseData(baseDT: BaseDT) {
            DTUtil.baseDT = baseDT
        }

        fun setAppFlyerInfo(appFlyerInfo: String) {
            baseDT.setAppFlyerInfo(appFlyerInfo)
        }
    }

    override fun onDTEvent(
        eventName: String,
        videoUrl: String,
        originUrl: String,
        videoType: String?,
        contentSize: String?
    ) {
        val baseData = getBaseData()
        baseData.setVideoUrl(videoUrl)
        // An empty originUrl keeps the previous website type. Uri.parse accepts characters a URI
        // may not hold, such as a space, and host is null when there is no authority.
        if (originUrl.isNullOrEmpty().not()) {
            val uri = Uri.parse(originUrl)
            val host = uri.host
            baseData.setWebsiteType(host)
        }

        val map: HashMap<String, String> = getCommonMap()
        map["eventName"] = eventName
        // Null videoType or contentSize become empty strings, because the map holds only non-null
        // String values.
        map["videoType"] = videoType ?: ""
        map["contentSize"] = contentSize ?: ""

        FlurryAgent.logEvent(eventName, map)
        onLog(eventName, map)
    }

    override fun onLogRecommandEvent(url: String, name: String) {

        getBaseData()

        val map: HashMap<String, String> = getCommonMap()
        map["eventName"] = EventNames.EVENT_CLICK_RECOMMENDED_SITE
        map["url"] = url
        map["webname"] = name

        FlurryAgent.logEvent(EventNames.EVENT_CLICK_RECOMMENDED_SITE, map)
        onLog(EventNames.EVENT_CLICK_RECOMMENDED_SITE, map)
    }

    override fun onPageView(pageName: String) {

        val map: HashMap<String, String> = getCommonMap()
        map["eventName"] = EventNames.EVENT_PAGE_VIEW
        map["pageName"] = pageName

        FlurryAgent.logEvent(EventNames.EVENT_PAGE_VIEW, map)
        onLog(EventNames.EVENT_PAGE_VIEW, map)
    }

    override fun onLoadUrl(url: String) {

        val map: HashMap<String, String> = getCommonMap()
        map["eventName"] = EventNames.EVENT_LOAD_URL
        map["url"] = url

        FlurryAgent.logEvent(EventNames.EVENT_LOAD_URL, map)
        onLog(EventNames.EVENT_LOAD_URL, map)
    }

    override fun onADEvent(eventName: String, adType: String?, adProviderType: String?) {
        val map: HashMap<String, String> = getCommonMap()
        map["eventName"] = eventName
        map["adType"] = adType ?: ""
        map["adProviderType"] = adProviderType ?: ""

        // Unlike the other events, ad events go to Flurry only, with no GLog line and no toast.
        FlurryAgent.logEvent(eventName, map)
    }

    override fun onTabChangeEvent(eventName: String, tabName: String) {

        getBaseData()

        val map: HashMap<String, String> = getCommonMap()
        map["eventName"] = eventName
        map["tabName"] = tabName

        FlurryAgent.logEvent(eventName, map)
        onLog(eventName, map)
    }

    override fun onVideoBack(prePageName: String, videoName: String) {

        getBaseData()

        val map: HashMap<String, String> = getCommonMap()
        map["eventName"] = EventNames.EVENT_FILE_VIDEO_BACK
        map["page"] = prePageName
        map["videoName"] = videoName

        FlurryAgent.logEvent(EventNames.EVENT_FILE_VIDEO_BACK, map)
        onLog(EventNames.EVENT_FILE_VIDEO_BACK, map)
    }

    override fun logEvent(
        eventName: String,
        params: Map<String, String>?
    ) {
        val map: HashMap<String, String> = getCommonMap()
        // Params are added after the common entries, so a caller key named "baseDT" or "date"
        // replaces that entry; a null map sends only those two entries.
        params?.let { map.putAll(it) }

        FlurryAgent.logEvent(eventName, map)
        onLog(eventName, map)
    }

    private fun getBaseData(): BaseDT {
        return baseDT
    }

    private fun getCommonMap(): HashMap<String, String> {
        val map: HashMap<String, String> = HashMap()
        val baseData = getBaseData()
        // Serialised again for every event, so a change to baseDT, such as the website type set by
        // onDTEvent, shows up in every event logged afterwards.
        val baseDTStr = JsonUtils.toJson(baseData)
        map["baseDT"] = baseDTStr

        // Locale.US keeps the yyyy-MM-dd digits ASCII whatever the device locale; only the day is
        // recorded, in the device's default time zone.
        val currentTimeStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        map["date"] = currentTimeStr

        return map
    }

    private fun onLog(eventName: String, info: HashMap<String, String>) {
        // The cast selects JSONObject's Map constructor, turning the string map into a JSON object
        // for the log text.
        val obj: JSONObject = JSONObject(info as Map<*, *>)
        val logStr = "$eventName:\n{$obj}"
        GLog.d("DTUtilLog: $logStr")
        // The toast repeats the log text and needs both the flag and a context set by initFlurry.
        if (shouldShowToast) {
            context?.let {
                val infoStr = "$eventName:\n{$obj}"
                Toast.makeText(it, infoStr, Toast.LENGTH_LONG).show()
            }
        }
    }
}
