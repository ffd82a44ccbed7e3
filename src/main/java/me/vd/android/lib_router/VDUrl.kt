package me.vd.android.lib_router

import android.net.Uri

class VDUrl(val url: String) : IRouterUrl {
    private var scheme: String = ""
    private var host: String = ""
    private var routerName: String = ""
    private val paramMap = HashMap<String, String>()

    init {
        // Parsed as given: each query value is decoded on its own, so an encoded URL inside a
        // parameter stays whole. A missing scheme, host or path becomes an empty string.
        val uri = Uri.parse(url)
        scheme = uri.scheme ?: ""
        host = uri.host ?: ""
        routerName = uri.path ?: ""
        for (queryParameterName in uri.queryParameterNames) {
            // For a repeated query name, only its first value is stored.
            paramMap[queryParameterName] = uri.getQueryParameter(queryParameterName) ?: ""
        }
    }

    override fun isRouter(): Boolean {
        //protocol
        return ROUTER_SCHEME == scheme
    }

    override fun isTaskRouter(): Boolean {
        return TASK_HOST == host
    }

    override fun isPageRouter(): Boolean {
        return PAGE_HOST == host
    }

    override fun getParams(): HashMap<String, String> {
        // The live map is returned, so callers' edits change this URL's params.
        return paramMap
    }

    override fun getRouterName(): String {
       // A path of "/home" yields "home".
       return if(routerName.startsWith("/")) {
            routerName.substring(1)
        }else {
           routerName
       }
    }

    companion object{

        var ROUTER_SCHEME = "nwTikkDownloader"
            private set

        var TASK_HOST = "task.me"
            private set

        var PAGE_HOST = "page.me"
            private set

    }
}
