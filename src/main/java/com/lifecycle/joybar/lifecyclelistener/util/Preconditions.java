/*
 * Null checks that return their argument, so a call can wrap an expression. The second form puts
 * String.valueOf(message) in the exception, so a null message reads "null".
 */
package com.lifecycle.joybar.lifecyclelistener.util;

/** Argument checks. */
public final class Preconditions {

    private Preconditions() {
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static <T> T checkNotNull(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }
}
