/*
 * Callbacks a load reports: its start, a failure carrying an AdError, or readiness with the
 * config.
 */
package me.elrania.baseadlibrary.ad.contract;

import me.elrania.baseadlibrary.ad.config.AdInstanceConfig;
import me.elrania.baseadlibrary.exception.data.AdError;

public interface LoadListener {

    void onLoadStart(AdInstanceConfig adInstanceConfig);

    void onLoadFailed(AdError adError);

    void onLoadReady(AdInstanceConfig adInstanceConfig);
}
