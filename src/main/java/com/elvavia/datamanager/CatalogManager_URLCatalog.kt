/*
 * Looks up a URLDocument by uniqueId. It throws CatalogManagerError on another Document type. With
 * createOrUpdate it replaces metadata or constructs a new one; otherwise it returns a match or
 * null.
 */
package com.elvavia.datamanager

import org.json.JSONObject

fun CatalogManager.urlDocumentWith(uniqueId: Int, metadata: JSONObject, createOrUpdate: Boolean): URLDocument? {
    val doc = documentWith(uniqueId, false)
    if (doc != null && doc !is URLDocument)
        throw CatalogManager.CatalogManagerError("Searched for URLDocument, but found ${doc.javaClass.name}")
    return if (doc is URLDocument && createOrUpdate) {
        doc.metadata = metadata
        doc
    }
    else if (doc is URLDocument)
        doc
    else if (doc == null && createOrUpdate)
        URLDocument(uniqueId, metadata, this)
    else
        null
}
