/*
 * Immutable holder of one network's key; NativeAdLibManager gives every loader an empty key.
 */
package me.dt.nativeadlibary.config;

/**
 * Settings of one native ad network: key is its placement/app id.
 */
public class NativeAdConfig {
    public final String key;

    public NativeAdConfig(String key) {
        this.key = key;
    }
}
