/*
 * Binds three task names to task classes, so the router can run a task from its string key.
 */
package net.veldedor.videodownloaderapp.task

import me.vd.android.lib_router.task.TaskPool

class TaskRegistry : TaskPool() {

    override fun registerTasks() {
        registerTask("TASK_TOAST", ToastTask::class.java)
        registerTask("TASK_UPDATE", UpdateTask::class.java)
        registerTask("TASK_OPEN_URL", OpenUrlTask::class.java)
    }
}
