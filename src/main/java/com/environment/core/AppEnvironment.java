/*
 * Process-wide environment switch: Holder.INSTANCE is the one shared object, enabled starts false,
 * and its config is created once with it and then filled in place. Settings carries the same three
 * values as a separate type.
 */
package com.environment.core;

import android.content.Context;

/**
 * The app's environment switch: whether the debug environment is on, with the context and
 * options it was set up with.
 */
public final class AppEnvironment {

    public boolean enabled;
    public final Config config = new Config();

    public static final class Holder {
        public static final AppEnvironment INSTANCE = new AppEnvironment();
    }

    public static final class Config {
        public Context context;
        public Object options;
    }

    public static final class Settings {
        public Context context;
        public boolean enabled;
        public Object options;
    }
}
