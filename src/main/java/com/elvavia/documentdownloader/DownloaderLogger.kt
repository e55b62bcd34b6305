package com.elvavia.documentdownloader

/**
 * The download step of each document being downloaded, by document id, as Logger.setDwlState
 * publishes it.
 */
object DownloaderLogger {
    enum class Step {
        GET_DWL_INFO,
        DWL_FILE
    }

    val documents: MutableMap<String, String> = LinkedHashMap()
}
