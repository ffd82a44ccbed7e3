/*
 * Holds one private playing flag, false at first, with no accessor here.
 */
package me.elrania.baseadlibrary.ad.config;

public final class AdInstanceStatus {
    private boolean isPlaying = false;
}
