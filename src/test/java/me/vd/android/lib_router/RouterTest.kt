/*
 * Drives the router end to end under Robolectric. Tasks and pages are registered in injected
 * pools, then started through custom-scheme URLs: the host picks the pool and the path picks the
 * registered name. Task classes append to the shared ran list, so the test can see which ones ran
 * and with which decoded query values. The page test checks that the router follows the top
 * activity through its lifecycle and starts pages from it, passing the query as string extras.
 */
package me.vd.android.lib_router

import android.app.Activity
import android.app.Application
import me.vd.android.lib_router.page.PagePool
import me.vd.android.lib_router.task.BaseTask
import me.vd.android.lib_router.task.TaskParam
import me.vd.android.lib_router.task.TaskPool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RouterTest {

    class ParamTask(params: TaskParam?) : BaseTask(params) {
        override fun execute() {
            ran += "param:" + params?.inParams?.getString("msg", "")
        }
    }

    /**
     * The constructor hands BaseTask null, so the expected noarg entry passes only if the router
     * supplies the URL's params to this task after it is built.
     */
    class NoArgTask protected constructor() : BaseTask(null) {
        override fun execute() {
            ran += "noarg:" + params?.inParams?.getString("url", "")
        }
    }

    class PageActivity : Activity()

    companion object {
        /**
         * This list is static and shared by every test in the class, which is why the task test
         * clears it after injecting its pool and before any start.
         */
        val ran = ArrayList<String>()
    }

    @Test
    fun taskUrlRunsTheNamedTaskWithItsParams() {
        Router.task().injectPool(object : TaskPool() {
            override fun registerTasks() {
                registerTask("TASK_TOAST", ParamTask::class.java)
                registerTask("TASK_OPEN_URL", NoArgTask::class.java)
            }
        })
        ran.clear()
        Router.task().start("nwTikkDownloader://task.me/TASK_TOAST?msg=hello%20there")
        Router.task().start("nwTikkDownloader://task.me/TASK_OPEN_URL?url=https%3A%2F%2Fa.example%2Fb")
        // An unregistered name, a scheme other than the app's own, and a null URL must each run
        // nothing: the expected list holds only the first two starts.
        Router.task().start("nwTikkDownloader://task.me/TASK_UNKNOWN?msg=x")
        Router.task().start("https://task.me/TASK_TOAST?msg=x")
        Router.task().start(null)
        assertEquals(listOf("param:hello there", "noarg:https://a.example/b"), ran)
    }

    @Test
    fun pageUrlOpensTheRegisteredActivityAndTopActivityIsTracked() {
        val app = RuntimeEnvironment.getApplication() as Application
        Router.page().injectPool(object : PagePool() {
            override fun registerPages() {
                registerPage("base/PageActivity", PageActivity::class.java)
            }
        }, app)
        val top = Robolectric.buildActivity(PageActivity::class.java).setup()
        assertSame(top.get(), Router.getTopActivity())

        Router.task().start("nwTikkDownloader://page.me/base/PageActivity?from=test")
        // The started intent is read from the top activity's shadow, so the page must have been
        // started from the tracked top activity.
        val started = shadowOf(top.get()).nextStartedActivity
        assertEquals(PageActivity::class.java.name, started.component!!.className)
        assertEquals("test", started.getStringExtra("from"))

        top.pause().stop().destroy()
        assertNull(Router.getTopActivity())
    }
}
