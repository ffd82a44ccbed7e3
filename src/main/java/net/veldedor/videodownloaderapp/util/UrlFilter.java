/*
 * Holds a list of domain strings and checks whether text has the form of a web URL.
 */
package net.veldedor.videodownloaderapp.util;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;

public final class UrlFilter {

    /**
     * Public and mutable, filled once in the static block, so any caller can add or remove
     * entries.
     */
    public static final List<String> BLOCKED_DOMAINS;

    static {
        BLOCKED_DOMAINS = new ArrayList<>();
        BLOCKED_DOMAINS.add("youporn.com");
        BLOCKED_DOMAINS.add("porn.com");
        BLOCKED_DOMAINS.add("desilady.mobi");
        BLOCKED_DOMAINS.add("redtube.com");
        BLOCKED_DOMAINS.add("xvideo.com");
        BLOCKED_DOMAINS.add("xnxx.com");
        BLOCKED_DOMAINS.add("pornhub.com");
        BLOCKED_DOMAINS.add("xhamster.com");
    }

    public static boolean isValidUrl(String url) {
        if (TextUtils.isEmpty(url))
            return false;

        // The whole string must match the platform WEB_URL pattern, so a URL with surrounding text
        // fails.
        return Patterns.WEB_URL.matcher(url).matches();
    }

}
