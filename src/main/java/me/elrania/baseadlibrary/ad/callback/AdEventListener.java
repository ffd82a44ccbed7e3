/*
 * Pair of callbacks for when an ad starts and when it finishes, each given its event data.
 */
package me.elrania.baseadlibrary.ad.callback;

import me.elrania.baseadlibrary.ad.event.data.AdEventData;

public interface AdEventListener {
    void onAdStarted(AdEventData ad);

    void onAdFinished(AdEventData ad);
}
