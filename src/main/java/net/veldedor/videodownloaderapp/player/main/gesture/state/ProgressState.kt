/*
 * Holds a float range and current value, plus Int copies scaled by 100, with the range shifted to
 * start at zero when the minimum is negative. applyFraction offsets the current value by a
 * fraction of the maximum and stores the clamped results in fraction and pixels.
 */
package net.veldedor.videodownloaderapp.player.main.gesture.state

import net.veldedor.videodownloaderapp.player.util.TimeFormatter

class ProgressState(
    private var minValue: Float,
    private var maxValue: Float,
    private var progressValue: Float,
) {
    private var minPixels = 0
    var maxPixels = 0
    private var progressPixels = 0
    var hasRange = false
    var fraction = 0f
    var pixels = 0

    init {
        hasRange = true
        // Shift the range so it starts at zero when the minimum is negative
        if (minValue < 0) {
            val delta: Float = 0 - minValue
            minPixels += ((minValue + delta) * 100f).toInt()
            maxPixels += ((maxValue + delta) * 100f).toInt()
            progressPixels += ((progressValue + delta) * 100f).toInt()
        } else {
            minPixels += (minValue * 100f).toInt()
            maxPixels += (maxValue * 100f).toInt()
            progressPixels += (progressValue * 100f).toInt()
        }
    }

    /**
     * init runs before this body, so the no-argument form ends with hasRange false.
     */
    constructor() : this(0f, 0f, 0f) {
        this.hasRange = false
    }

    /**
     * With min 0, max 1, progress 0.5 and value 0.2, fraction becomes 0.7 and pixels 50 + 0.2 *
     * 100 = 70; fraction uses the unshifted values, pixels the scaled ones.
     */
    fun applyFraction(value: Float) {
        fraction = TimeFormatter.clampFloat(progressValue + value * maxValue, maxValue, minValue)
        pixels = TimeFormatter.clampFloat(progressPixels + value * maxPixels, maxPixels.toFloat(), minPixels.toFloat()).toInt()
    }
}
