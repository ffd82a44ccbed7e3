package me.vd.lib.browser.user;

import me.vd.lib.browser.api.SettingCallback;
import me.vd.lib.browser.base.AppConfig;

/**
 * The signed-in user as the host reports it; 0 means no user (history features are skipped).
 */
public class UserManager {

    public static final UserManager instance = new UserManager();

    public static UserManager getInstance() {
        return instance;
    }

    private UserManager() {
    }

    public long getCurrentUserId() {
        SettingCallback callback = AppConfig.getInstance().getLocalSettingCallback();
        return callback == null ? 0L : callback.onGetUserId();
    }
}
