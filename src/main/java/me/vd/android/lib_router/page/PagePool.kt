package me.vd.android.lib_router.page

import android.app.Activity

/** The pages a router can open, each activity under its path. */
abstract class PagePool {

    internal val pages = HashMap<String, Class<out Activity>>()

    abstract fun registerPages()

    fun registerPage(path: String, clazz: Class<out Activity>) {
        pages[path] = clazz
    }
}
