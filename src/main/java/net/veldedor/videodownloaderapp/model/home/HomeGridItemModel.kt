/*
 * Groups website entries under an optional title, with a column count defaulting to four.
 */
package net.veldedor.videodownloaderapp.model.home

data class HomeGridItemModel(var title: String? = "", val listGridItem: List<HomeWebsiteModel>?, var gridColunm: Int = 4)
