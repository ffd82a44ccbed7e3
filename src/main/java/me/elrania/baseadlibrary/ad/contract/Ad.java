/*
 * Contract for one ad placement: init with a context and config, then setting a load or play
 * listener starts that phase, while getStatus reports its state.
 */
package me.elrania.baseadlibrary.ad.contract;

import android.content.Context;

import me.elrania.baseadlibrary.ad.data.EnumAdStatus;
import me.elrania.baseadlibrary.ad.config.AdInstanceConfig;
import me.elrania.baseadlibrary.ad.config.AdInstanceConfigKey;

public interface Ad {

    void init(Context context,AdInstanceConfig config);

    void setLoadListener(LoadListener listener);

    void setPlayListener(PlayListener listener);

    EnumAdStatus getStatus();

    /**
     * 初始化广告，当广告初始化方式为非延迟初始化时，调用此方法初始化广告
     */
    void initAd();

    AdInstanceConfig getConfig();

    AdInstanceConfigKey getAdKey();


}
