/*
 * Copies a map's values into a new list, so later changes to the map leave the list as it was; a
 * null map throws.
 */
package com.lifecycle.joybar.lifecyclelistener.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Collection conversions. */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    /** The map's values, in the map's order. */
    public static <K, V> List<V> toList(Map<K, V> map) {
        return new ArrayList<>(map.values());
    }
}
