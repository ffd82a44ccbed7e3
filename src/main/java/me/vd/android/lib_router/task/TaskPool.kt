package me.vd.android.lib_router.task

/** The tasks a router can run, each under its name. */
abstract class TaskPool {

    internal val tasks = HashMap<String, Class<out BaseTask>>()

    abstract fun registerTasks()

    fun registerTask(name: String, clazz: Class<out BaseTask>) {
        tasks[name] = clazz
    }
}
