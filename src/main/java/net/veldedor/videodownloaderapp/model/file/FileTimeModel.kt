package net.veldedor.videodownloaderapp.model.file

/**
 * Data class holding one nullable date string, empty by default.
 */
data class FileTimeModel(
    var date: String? = ""
)
