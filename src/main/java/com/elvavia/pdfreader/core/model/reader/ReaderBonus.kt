package com.elvavia.pdfreader.core.model.reader

/**
 * One bonus of the document, as the archive's bonus list gives it (type, title, path, src,
 * pdfPages, entityId...).
 */
data class ReaderBonus(
    val infos: Map<String, Any>
)
