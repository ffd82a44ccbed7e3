/*
 * Wraps a mutable Android Bundle in a nested Box holder class.
 */
package me.dt.libbase.component;

import android.os.Bundle;

final public class BundleHolder {
    final public static class Box {
        public Bundle bundle = new Bundle();
    }
}
