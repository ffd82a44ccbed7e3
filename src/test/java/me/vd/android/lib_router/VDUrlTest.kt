/*
 * Checks that VDUrl takes the router name from the path and decodes each query value once. An
 * encoded URL inside a parameter keeps its own ? and & instead of splitting into extra parameters.
 */
package me.vd.android.lib_router

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VDUrlTest {

    @Test
    fun encodedUrlInAParameterStaysWhole() {
        val url = VDUrl("nwTikkDownloader://task.me/TASK_OPEN_URL?url=https%3A%2F%2Fa.example%2F%3Fx%3D1%26y%3D2&title=A%20b")
        assertEquals("TASK_OPEN_URL", url.getRouterName())
        assertEquals(mapOf("url" to "https://a.example/?x=1&y=2", "title" to "A b"), url.getParams())
    }
}
