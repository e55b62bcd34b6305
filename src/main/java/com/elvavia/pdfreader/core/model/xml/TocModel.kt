/*
 * Pairs a table-of-contents size and CSS name with a background color and an optional entity id.
 */
package com.elvavia.pdfreader.core.model.xml

import com.elvavia.pdfreader.core.TocSize

data class TocModel(
    val tocSize: TocSize,
    val cssName: String,
    var backgroundColor: Int,
    var entityId: String? = null
)
