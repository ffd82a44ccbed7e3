package me.elrania.baseadlibrary.ad.manager.queue;

/**
 * Per-instance state of a queue run.
 */
public class AdInstanceState {
    /**
     * True once a load result of this instance has moved the chain on to the next ad.
     */
    public boolean dealtNext;
}
