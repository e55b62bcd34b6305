package com.elvavia.pdfreader.core

/**
 * How the reader shows the document: its PDF pages, or an article (entity) of its content.
 */
enum class ModeType {
    PDF, ARTICLE
}
