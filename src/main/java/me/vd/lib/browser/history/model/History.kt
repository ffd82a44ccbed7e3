package me.vd.lib.browser.history.model

/** The browser history entry is the app's Room entity (table browser_history). */
typealias History = net.veldedor.videodownloaderapp.model.history.History
