/*
 * Holds an image's source, title and legend, all optional and mutable.
 */
package com.elvavia.pdfreader.core.model.xml

data class ImageInfos (
    var src: String? = null,
    var title: String? = null,
    var legend: String? = null
)
