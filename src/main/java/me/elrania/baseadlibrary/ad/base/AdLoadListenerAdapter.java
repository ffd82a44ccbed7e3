/*
 * Gives empty bodies for the load-start, load-failed and load-ready callbacks, so a subclass
 * overrides only the load events it needs.
 */
package me.elrania.baseadlibrary.ad.base;

import me.elrania.baseadlibrary.ad.contract.LoadListener;
import me.elrania.baseadlibrary.ad.config.AdInstanceConfig;
import me.elrania.baseadlibrary.exception.data.AdError;

public abstract class AdLoadListenerAdapter implements LoadListener {
    @Override
    public void onLoadStart(AdInstanceConfig config) {
    }

    @Override
    public void onLoadFailed(AdError adError) {
    }

    @Override
    public void onLoadReady(AdInstanceConfig config) {
    }
}
