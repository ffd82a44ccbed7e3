/*
 * Queries a parsed router URL answers: whether it is a router link and of which kind, its name,
 * and its query parameters as a map.
 */
package me.vd.android.lib_router

/** A router URL: `scheme://task.me/NAME?k=v` runs a task, `scheme://page.me/PATH?k=v` opens a page. */
interface IRouterUrl {
    fun isRouter(): Boolean
    fun isTaskRouter(): Boolean
    fun isPageRouter(): Boolean
    fun getParams(): HashMap<String, String>
    fun getRouterName(): String
}
