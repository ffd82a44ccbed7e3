/*
 * Shared helpers for the drawer screens' tests, plus DrawerApiServer, which starts an ApiServer
 * over a fresh copy of stubs/data, points KEY_HOST at it and drops the cached coroutine clients so
 * the next request goes to it. Tests create a DrawerApiServer before starting screens, read what
 * was sent through feedback, and call stop at the end.
 */
package net.veldedor.videodownloaderapp

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Waiting and row lookup shared by the drawer screens' tests. */
object DrawerTests {

    /** Runs the main looper until [done] holds (work on IO threads posts back to it). */
    fun idleUntil(what: String, done: () -> Boolean) {
        // 200 rounds of 25 ms give about five seconds before the final check.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        // One last check, failing with the name of what was awaited.
        assertTrue("timed out waiting for $what", done())
    }

    /** Runs a blocking database call on a worker thread, as Room requires. */
    fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        // runCatching keeps a thrown exception so getOrThrow rethrows it on the calling thread;
        // join makes the worker's result visible here.
        val worker = Thread { result = runCatching(block) }
        worker.start()
        worker.join()
        return result!!.getOrThrow()
    }

    /** The row view at [position], after laying the list out. */
    fun row(list: RecyclerView, position: Int): View {
        // An exact 1080×1920 measure and layout make the RecyclerView create its rows; a position
        // outside that area has no holder and fails the !!.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }
}

/** The API server stand-in over a fresh copy of its data, with the app's clients pointed at it. */
class DrawerApiServer {
    val data = java.io.File(org.robolectric.RuntimeEnvironment.getApplication().cacheDir, "api")
    val server: apiserver.ApiServer

    init {
        java.io.File("stubs/data").copyRecursively(data, overwrite = true)
        // Removed so feedback returns only what this test sent.
        java.io.File(data, "feedback.jsonl").delete()
        server = apiserver.ApiServer(data)
        me.dt.libbase.mmkv.MmkvManager.getInstance().put("KEY_HOST", server.baseUrl())
        // The clients read KEY_HOST once; an earlier test's may still be cached.
        for (name in listOf("coroutineApi", "retrofitCoroutines")) {
            net.veldedor.videodownloaderapp.network.ApiClient::class.java.getDeclaredField(name)
                .apply { isAccessible = true }.set(net.veldedor.videodownloaderapp.network.ApiClient, null)
        }
    }

    /** The feedback the server has stored, one JSON object a line. */
    fun feedback(): List<String> = java.io.File(data, "feedback.jsonl").let { if (it.exists()) it.readLines() else emptyList() }

    fun stop() = server.stop()
}
