/*
 * Holds the recycled flag that the pool writes; it is volatile, so other threads see each write.
 */
package com.bumptech.glide.util.a;

/**
 * Records whether a pooled object is recycled (back in its pool) or handed out, as the pool sets it.
 */
public class StateVerifier {
    private volatile boolean isRecycled;

    public void setRecycled(boolean isRecycled) {
        this.isRecycled = isRecycled;
    }
}
