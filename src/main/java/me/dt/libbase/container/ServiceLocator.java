/*
 * Gives access to one shared ServiceLocator through Holder.INSTANCE, which holds a public, mutable
 * ComponentProvider that callers set and read.
 */
package me.dt.libbase.container;

import me.dt.libbase.container.provider.ComponentProvider;

public final class ServiceLocator {

    public ComponentProvider provider;

    public static final class Holder {
        public static final ServiceLocator INSTANCE = new ServiceLocator();
    }

}
