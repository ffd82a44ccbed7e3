/*
 * Stand-in for the AdColony SDK (com.adcolony.sdk): only the members the ad adapters call. No
 * network: a request reports "not filled" unless a test has called AdColony.setFill(true); a
 * shown ad reports opened -> reward -> closed at once. Callbacks arrive on the main looper.
 */
package com.adcolony.sdk;

import java.util.HashMap;
import java.util.Map;

public class AdColonyAppOptions {
    final Map<String, String> options = new HashMap<>();

    public AdColonyAppOptions setOption(String key, String value) {
        options.put(key, value);
        return this;
    }
}
