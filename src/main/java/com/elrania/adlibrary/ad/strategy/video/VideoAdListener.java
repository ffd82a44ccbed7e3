package com.elrania.adlibrary.ad.strategy.video;

import com.elrania.adlibrary.ad.strategy.AdListener;

/**
 * Listener of the rewarded video strategy; the same events as AdListener.
 */
public interface VideoAdListener extends AdListener {
}
