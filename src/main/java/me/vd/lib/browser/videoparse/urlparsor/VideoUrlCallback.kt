package me.vd.lib.browser.videoparse.urlparsor

/** The app's parse callback (onSuccess(result) / onError(code, message)), under the library's name. */
typealias VideoUrlCallback<T> = net.veldedor.videodownloaderapp.home.search.urlparsor.VideoParseCallback<T>
