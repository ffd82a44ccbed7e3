/*
 * Stand-in for the AdColony SDK (com.adcolony.sdk): only the members the ad adapters call. No
 * network: a request reports "not filled" unless a test has called AdColony.setFill(true); a
 * shown ad reports opened -> reward -> closed at once. Callbacks arrive on the main looper.
 */
package com.adcolony.sdk;

public class AdColonyReward {
    private final String zoneId;

    AdColonyReward(String zoneId) {
        this.zoneId = zoneId;
    }

    /**
     * One reward unit per completed view.
     */
    public int getRewardAmount() {
        return 1;
    }
}
