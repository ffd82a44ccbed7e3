/*
 * Wraps a single advertisement for the home page; it may be null.
 */
package net.veldedor.videodownloaderapp.model.home

import net.veldedor.videodownloaderapp.model.vo.Advertisement

data class HomeAdModel(val ad: Advertisement?)
