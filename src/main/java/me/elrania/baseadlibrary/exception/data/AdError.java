/*
 * Immutable record of one failure: every field is final and set in the constructor, and toString
 * gives a one-line form for logs.
 */
package me.elrania.baseadlibrary.exception.data;

import me.elrania.baseadlibrary.ad.config.AdInstanceConfig;

/**
 * A load or play failure of one ad instance: the LoadError/PlayError code and message, the
 * instance's config and an optional detail (a status or a reason text).
 */
public class AdError {
    public final int errorCode;
    public final String errorMsg;
    public final AdInstanceConfig config;
    public final Object extra;

    /**
     * Shortcut that leaves extra null, which toString prints as null.
     */
    public AdError(int errorCode, String errorMsg, AdInstanceConfig config) {
        this(errorCode, errorMsg, config, null);
    }

    public AdError(int errorCode, String errorMsg, AdInstanceConfig config, Object extra) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.config = config;
        this.extra = extra;
    }

    @Override
    public String toString() {
        // A null config prints as the text null instead of throwing, so the string can be built
        // for any error.
        return "AdError{errorCode=" + errorCode + ", errorMsg='" + errorMsg + '\''
                + ", adProviderType=" + (config == null ? "null" : String.valueOf(config.adProviderType))
                + ", extra=" + extra + '}';
    }
}
