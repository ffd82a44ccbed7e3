/*
 * Stand-in for the InMobi SDK (com.inmobi.sdk / com.inmobi.ads): only the members the ad adapters
 * call. No network: a load reports onAdLoadFailed (NO_FILL) unless a test has called
 * InMobiSdk.setFill(true); a shown ad reports will display -> displayed -> rewards unlocked ->
 * dismissed at once. Callbacks arrive on the main looper.
 */
package com.inmobi.ads;

public class InMobiAdRequestStatus {
    private final String message;

    InMobiAdRequestStatus(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
