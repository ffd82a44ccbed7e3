package me.vd.lib.browser.model.repository

/** The library's history/bookmark store is the app's repository over its Room database. */
typealias WebBrowserRepository = net.veldedor.videodownloaderapp.model.repository.WebBrowserRepository
