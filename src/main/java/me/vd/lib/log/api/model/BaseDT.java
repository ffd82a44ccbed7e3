/*
 * A plain mutable holder for the fields sent with each analytics event. Callers fill it through
 * the setters, and nothing checks or converts the values. Unset fields keep Java defaults: strings
 * are null, userId and time are 0, and loginState is false.
 */
package me.vd.lib.log.api.model;

/** The common data sent (as JSON) with every analytics event. */
public class BaseDT {

    private String appName;
    private String appVersion;
    private String deviceId;
    /**
     * Stays 0 until setUserId is called; nothing here tells that apart from a real id of 0.
     */
    private long userId;
    private String ip;
    private String language;
    private boolean loginState;
    private String netType;
    private String memory;
    private String country;
    private long time;
    private String osVersion;
    private String appFlyerInfo;
    private String videoUrl;
    private String websiteType;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean getLoginState() {
        return loginState;
    }

    public void setLoginState(boolean loginState) {
        this.loginState = loginState;
    }

    public String getNetType() {
        return netType;
    }

    public void setNetType(String netType) {
        this.netType = netType;
    }

    public String getMemory() {
        return memory;
    }

    public void setMemory(String memory) {
        this.memory = memory;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getAppFlyerInfo() {
        return appFlyerInfo;
    }

    public void setAppFlyerInfo(String appFlyerInfo) {
        this.appFlyerInfo = appFlyerInfo;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getWebsiteType() {
        return websiteType;
    }

    public void setWebsiteType(String websiteType) {
        this.websiteType = websiteType;
    }
}
