/*
 * Exercises the click-ad controller obtained through ServiceLoader, with MMKV initialised for its
 * stored counters. Each test installs a config map keyed by ad position, calls
 * checkClickAdByClickAction once per simulated click, and compares the list of show decisions.
 * Counters are kept per position and per day.
 */
package me.vd.lib.ad

import com.elrania.adlibrary.ad.strategy.forgetCachedMmkv
import com.tencent.mmkv.MMKV
import me.vd.lib.ad.api.IAdActionControl
import me.vd.lib.service.loader.ServiceLoader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdActionControllerImplTest {
    private lateinit var control: IAdActionControl

    @Before
    fun setUp() {
        MMKV.initialize(RuntimeEnvironment.getApplication())
        forgetCachedMmkv()
        // The double-bang fails setUp outright when no IAdActionControl implementation is
        // registered with the loader.
        control = ServiceLoader.load(IAdActionControl::class.java)!!
    }

    @After
    fun tearDown() = forgetCachedMmkv()

    @Test
    fun clickAdShowsOnFirstClickThenEveryNthUpToTheDailyMax() {
        // first show on click 2, then every 3rd click, at most 2 shows a day
        control.setConfigMap(mapOf(4010 to control.createClickAdConfig(4010, true, 2, 3, 2)))

        // Traced: click 2 is the first show, and the next is 2 + 3 = 5. Click 8 would be the third
        // show, but the daily maximum of 2 has already been reached, so clicks 6 to 9 all stay
        // false.
        val shows = (1..9).map { control.checkClickAdByClickAction(4010) }

        assertEquals(listOf(false, true, false, false, true, false, false, false, false), shows)
    }

    @Test
    fun stoppedPositionShowsEveryClickAndOthersNever() {
        control.setConfigMap(
            mapOf(
                4011 to control.createClickAdConfig(4011, true, 4, 3, 3),
                4012 to control.createClickAdConfig(4012, false, 1, 1, 9),
                4013 to control.createStaticAdConfig(4013, true),
                4014 to "not a config"
            )
        )

        // With the check flag set, every click shows and, as the assertion below expects, is left
        // out of the click count.
        control.setClickAdCheckFlag(4011, true)
        assertEquals(listOf(true, true), (1..2).map { control.checkClickAdByClickAction(4011) })
        control.setClickAdCheckFlag(4011, false)
        // the clicks made while stopped were not counted: the 4th counted click shows
        assertEquals(listOf(false, false, false, true), (1..4).map { control.checkClickAdByClickAction(4011) })

        assertFalse(control.checkClickAdByClickAction(4012))
        assertFalse(control.checkClickAdByClickAction(4013))
        // A map value that is not a config object must yield false rather than throw.
        assertFalse(control.checkClickAdByClickAction(4014))
    }

    @Test
    fun aNewDayResetsEveryPositionsCounters() {
        control.setConfigMap(mapOf(
            4015 to control.createClickAdConfig(4015, true, 1, 1, 1),
            4016 to control.createClickAdConfig(4016, true, 1, 1, 1)))
        // each position shows once, then its daily maximum is reached
        assertEquals(listOf(true, false), (1..2).map { control.checkClickAdByClickAction(4015) })
        assertEquals(listOf(true, false), (1..2).map { control.checkClickAdByClickAction(4016) })

        // Overwrites the private static day field by reflection so the next check sees a different
        // day; both positions' counters are then expected to start over. Renaming that field
        // breaks this test.
        AdActionControllerImpl::class.java.getDeclaredField("todayStr").apply { isAccessible = true }.set(null, "2000-01-01")
        assertTrue(control.checkClickAdByClickAction(4015))
        assertTrue(control.checkClickAdByClickAction(4016))
    }
}
