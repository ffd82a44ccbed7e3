/*
 * Keeps the ad instances of one manager and the work queues its load and play runs take from, plus
 * the loadCount and playCount inherited from AdEventData. adsByKey and instanceStates keep
 * insertion order, and readyQueue iterates in the order instances were added. A run must call
 * setStage before taking from its queue, since only setStage refills the queue and resets the
 * counters and dealtNext flags.
 */
package me.elrania.baseadlibrary.ad.manager.queue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import me.elrania.baseadlibrary.ad.config.AdInstanceConfigKey;
import me.elrania.baseadlibrary.ad.contract.Ad;
import me.elrania.baseadlibrary.ad.event.data.AdEventData;

/**
 * The instances a manager owns and the work queues of its runs. readyQueue holds every produced
 * instance in configuration order; a run's queue is filled from it by setStage.
 */
public class AdQueueGroup extends AdEventData {
    public static final int STAGE_LOAD = 0;
    public static final int STAGE_PLAY = 1;
    public static final int STAGE_LOAD_PLAY = 2;

    public final Map<AdInstanceConfigKey, Ad> adsByKey = new LinkedHashMap<>();
    public final Queue<Ad> readyQueue = new LinkedBlockingQueue<>();
    public final Map<AdInstanceConfigKey, AdInstanceState> instanceStates = new LinkedHashMap<>();
    public final BlockingQueue<Ad> loadQueue = new LinkedBlockingQueue<>();
    public final BlockingQueue<Ad> playQueue = new LinkedBlockingQueue<>();
    public final BlockingQueue<Ad> loadPlayQueue = new LinkedBlockingQueue<>();

    /**
     * Starts a run: refills the stage's queue with every instance in order, sets that stage's
     * counter back to 0 and lets every instance advance the chain again.
     */
    public void setStage(int stage) {
        // Example: readyQueue holds A, B, C and playQueue still holds C from an earlier run;
        // setStage(STAGE_PLAY) leaves playQueue as A, B, C with playCount 0.
        BlockingQueue<Ad> queue;
        if (stage == STAGE_LOAD) {
            queue = loadQueue;
            loadCount = 0;
        } else if (stage == STAGE_PLAY) {
            queue = playQueue;
            playCount = 0;
        } else if (stage == STAGE_LOAD_PLAY) {
            // The combined load-and-play stage resets only playCount; loadCount keeps its value.
            queue = loadPlayQueue;
            playCount = 0;
        } else {
            throw new IllegalArgumentException("unknown stage " + stage);
        }
        // Clearing first means leftovers of an unfinished run never stay in front of the new
        // order.
        queue.clear();
        queue.addAll(readyQueue);
        // States are reset in place, so an instance with no entry in instanceStates is not
        // touched.
        for (AdInstanceState state : instanceStates.values()) {
            state.dealtNext = false;
        }
    }
}
