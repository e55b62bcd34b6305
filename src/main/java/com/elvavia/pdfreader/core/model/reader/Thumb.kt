/*
 * Describes one page thumbnail: its label, page index and bookmark flag.
 */
package com.elvavia.pdfreader.core.model.reader

import java.util.UUID

data class Thumb (
    val id: UUID,
    val label: String,
    val pageIndex: Int,
    val hasBookmark: Boolean,
)
