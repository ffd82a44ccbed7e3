/*
 * Gives empty bodies for the play start, play failure, already-playing, closed, click and complete
 * callbacks. A subclass overrides only the play events it needs, and any it leaves out are
 * silently ignored.
 */
package me.elrania.baseadlibrary.ad.base;

import me.elrania.baseadlibrary.ad.contract.PlayListener;
import me.elrania.baseadlibrary.ad.config.AdInstanceConfig;
import me.elrania.baseadlibrary.exception.data.AdError;

public abstract class AdPlayListenerAdapter implements PlayListener {
    @Override
    public void onPlayStart(AdInstanceConfig config) {
    }

    @Override
    public void onPlayFailed(AdError adError) {
    }

    @Override
    public void onAlreadyPlaying(AdInstanceConfig config) {
    }

    @Override
    public void onClosed(AdInstanceConfig config) {
    }

    @Override
    public void onClick(AdInstanceConfig config) {
    }

    @Override
    public void onComplete(AdInstanceConfig config) {
    }
}
