/*
 * Immutable event holding a nullable search text, compared by that text.
 */
package net.veldedor.videodownloaderapp.home.search

data class UrlChangeEvent(val searchText: String?)
