package me.vd.android.lib_router.task

import android.os.Bundle

/** The parameters a task runs with: the router URL's query as strings. */
class TaskParam(var inParams: Bundle? = null)
