package me.vd.lib.browser.webview

/**
 * Posted by a search screen opened from the browser: the open browser loads the text instead of a
 * new one being started. One event with the app's search screen (UrlChangeEvent(searchText)).
 */
typealias OpenUrlEvent = net.veldedor.videodownloaderapp.home.search.UrlChangeEvent
