package com.lifecycle.joybar.lifecyclelistener.a;

import com.lifecycle.joybar.lifecyclelistener.util.Preconditions;

/** Short names of {@link Preconditions#checkNotNull}. */
public final class a_2 {

    private a_2() {
    }

    public static <T> T a(T reference) {
        return Preconditions.checkNotNull(reference);
    }

    public static <T> T a(T reference, String message) {
        return Preconditions.checkNotNull(reference, message);
    }
}
