/*
 * Checks that UrlFilter.isValidUrl accepts only a string that is a whole URL, rejecting null,
 * empty text and a URL inside other text. Also checks how TimeFormatter.formatDuration renders
 * milliseconds, with negative input shown as zero.
 */
package net.veldedor.videodownloaderapp.util

import net.veldedor.videodownloaderapp.player.util.TimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UrlFilterTest {

    @Test
    fun linkBoxAcceptsOnlyWholeUrls() {
        assertTrue(UrlFilter.isValidUrl("https://www.tiktok.com/@a/video/123"))
        assertFalse(UrlFilter.isValidUrl(null))
        assertFalse(UrlFilter.isValidUrl(""))
        assertFalse(UrlFilter.isValidUrl("look at https://example.com now"))
    }

    @Test
    fun durationsShowHoursOnlyWhenPresent() {
        assertEquals("00:00", TimeFormatter.formatDuration(-5))
        assertEquals("01:05", TimeFormatter.formatDuration(65_000))
        // 3,725,999 ms is 1 h 2 min 5.999 s; the fraction is dropped rather than rounded, and the
        // hours field appears only at one hour or more.
        assertEquals("01:02:05", TimeFormatter.formatDuration(3_725_999))
    }
}
