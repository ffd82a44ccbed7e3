package me.elrania.baseadlibrary.ad.callback;

import me.elrania.baseadlibrary.ad.event.data.AdEventData;

/**
 * Empty bodies for both AdEventListener callbacks, so a subclass overrides only the one it needs.
 */
public abstract class AdEventListenerAdapter implements AdEventListener {
    @Override
    public void onAdStarted(AdEventData ad) {
    }

    @Override
    public void onAdFinished(AdEventData ad) {
    }
}
