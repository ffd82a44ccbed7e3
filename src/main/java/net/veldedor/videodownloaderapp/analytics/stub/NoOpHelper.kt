/*
 * Gives callers a setUp call whose body does nothing at all.
 */
package net.veldedor.videodownloaderapp.analytics.stub

import kotlin.jvm.JvmStatic

class NoOpHelper {
    companion object {
        @JvmStatic
        fun setUp() {
            // Intentionally does nothing.
        }
    }
}
