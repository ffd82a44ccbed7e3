/*
 * Holds a Long time range and current position, with Int copies scaled by 100, plus mutable fields
 * for the last pixels and seek time. The no-argument form runs init first and then marks the state
 * as having no range.
 */
package net.veldedor.videodownloaderapp.player.main.gesture.state

class TimeState(
    var maxTime: Long,
    var progressTime: Long,
) {
    var minTime = 0L
    var minPixels = 0
    var maxPixels = 0
    var progressPixels = 0
    var hasRange = false
    var lastPixels = 0
    var lastSeekMs = 0L

    init {
        hasRange = true
        // Shift the range so it starts at zero when the minimum is negative
        if (minTime < 0) {
            val delta = 0 - minTime
            minPixels += ((minTime + delta) * 100).toInt()
            maxPixels += ((maxTime + delta) * 100).toInt()
            progressPixels += ((progressTime + delta) * 100).toInt()
        } else {
            minPixels += (minTime * 100).toInt()
            maxPixels += (maxTime * 100).toInt()
            progressPixels += (progressTime * 100).toInt()
        }
    }

    constructor() : this(0L, 0L) {
        this.hasRange = false
    }
}
