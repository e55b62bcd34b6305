package com.elvavia.pdfreader.core.extension

import com.elvavia.logger.Logger
import com.elvavia.pdfreader.core.InfosForLogger

/**
 * Holds the context key that the Logger extensions define, and the kinds of file the reader opens.
 */
class PDFReaderLogger {
    enum class FileType {
        PDF, DLY
    }

    companion object {
        const val ReadingDocument: String = "READING_DOCUMENT"
    }
}

fun Logger.Companion.defineReaderContext(fileType: PDFReaderLogger.FileType, infos: InfosForLogger) {
    // For example "DLY pages=2-3 mode=ARTICLE orientation=portrait entity=interview".
    val entity = infos.entity?.id?.let { " entity=$it" } ?: ""
    define("${fileType.name} pages=${infos.pagesLabels.joinToString("-")} mode=${infos.mode.name} orientation=${infos.orientation}$entity",
        PDFReaderLogger.ReadingDocument)
}

fun Logger.Companion.closeReader() {
    define("", PDFReaderLogger.ReadingDocument)
}
