package com.elvavia.pdfreader.core

import com.elvavia.pdfreader.core.model.xml.Entity

/**
 * What the reader shows, for the crash loggers' context: the labels of the pages on screen, the
 * reading mode, the device orientation and the article read, if any.
 */
data class InfosForLogger(
    val pagesLabels: List<String>,
    val mode: ModeType,
    val orientation: String,
    val entity: Entity? = null
)
