/*
 * One process-wide consent flag: InstanceHolder creates the only instance, the private constructor
 * allows no other, and consentAvailable starts false.
 */
package com.elrania.adlibrary.ad.gdpr;

/**
 * The user's GDPR consent state as handed to the ad networks. No consent has been collected
 * until the app sets consentAvailable.
 */
public final class GdprConsent {
    public boolean consentAvailable;

    private GdprConsent() {
    }

    public static final class InstanceHolder {
        public static final GdprConsent instance = new GdprConsent();
    }
}
