/*
 * Looks up a DLYDocument by the JSON's "issue_id". It throws CatalogManagerError on another
 * Document type. With createOrUpdate it replaces metadata or constructs a new one; otherwise it
 * returns a match or null.
 */
package com.elvavia.datamanager

import org.json.JSONObject

fun CatalogManager.dlyDocumentWith(json: JSONObject, createOrUpdate: Boolean): DLYDocument? {
    val uniqueId = json.getInt("issue_id")
    val doc = documentWith(uniqueId, false)
    if (doc != null && doc !is DLYDocument)
        throw CatalogManager.CatalogManagerError("Searched for DLYDocument, but found ${doc.javaClass.name}")
    return if (doc is DLYDocument && createOrUpdate) {
        doc.metadata = json
        doc
    }
    else if (doc is DLYDocument)
        doc
    else if (doc == null && createOrUpdate)
        DLYDocument(json, this)
    else
        null
}
