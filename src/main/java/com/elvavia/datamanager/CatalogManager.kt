/*
 * Keeps an observable catalog of Documents split into a local set and an in-downloading set, and
 * persists only the local set as JSON strings in SharedPreferences named after name. Construction
 * rebuilds local documents by reflection and collects failures in initErrors. moveToInDownloading
 * and moveToLocal shift a document between the sets and save when local changes. Public accessors
 * hand out copies, and the mutating methods are synchronized on the instance.
 */
package com.elvavia.datamanager

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.util.Observable
import org.json.JSONArray
import org.json.JSONObject

class CatalogManager(val name: String, context: Context) : Observable() {
    private val pref: SharedPreferences
    private var internalLocal: MutableSet<Document>
    private var internalInDownloading: MutableSet<Document>
    private var internalSaveErrors: MutableMap<Document, Throwable> = mutableMapOf()
    private var internalInitErrors: MutableList<Throwable> = mutableListOf()

    val initErrors: List<Throwable>
        get() {
            val result = mutableListOf<Throwable>()
            result.addAll(internalInitErrors)
            return result
        }

    @Synchronized
    fun getSaveErrors(): Map<Document, Throwable> {
        val result = mutableMapOf<Document, Throwable>()
        result.putAll(internalSaveErrors)
        return result
    }

    init {
        pref = context.getSharedPreferences("com.elvavia.datamanager.CatalogManager.$name", Context.MODE_PRIVATE)
        internalInDownloading = mutableSetOf()
        internalLocal = mutableSetOf()

        // Each stored string must carry a "class" naming a Document subclass with a (JSONObject,
        // CatalogManager, Int) constructor, called here with 0; an entry that fails is skipped and
        // its error is kept in internalInitErrors.
        for (docString in pref.getStringSet(KEY_LOCAL_LIST, HashSet<String>())!!) {
            try {
                val jsonObj = JSONObject(docString)
                val clazz = Class.forName(jsonObj.getString("class"))
                val doc =
                    clazz.getConstructor(JSONObject::class.java, CatalogManager::class.java, Int::class.java).newInstance(jsonObj, this, 0) as Document
                internalLocal.add(doc)
            }
            catch (throwable: Throwable) {
                internalInitErrors.add(throwable)
            }
        }
    }

    class CatalogManagerError(message: String): kotlin.Error(message)

    companion object {
        const val KEY_LOCAL_LIST = "local"

        private var defaultCatalog: CatalogManager? = null

        /**
         * The first call creates the "default" catalog; later calls return it and do not use their
         * context.
         */
        fun getDefault(context: Context): CatalogManager {
            if (defaultCatalog == null)
                defaultCatalog = CatalogManager("default", context)
            return defaultCatalog!!
        }
    }

    /**
     * Returns false, leaving the set untouched, when an equal document is already present.
     */
    private fun addNoDuplicate(set: MutableSet<Document>, doc: Document): Boolean {
        for (expected in set)
            if (doc == expected)
                return false
        set.add(doc)
        return true
    }

    @get:Synchronized
    val local: Set<Document>
        get() {
            val set = mutableSetOf<Document>()
            set.addAll(internalLocal)
            return set
        }

    @get:Synchronized
    val inDownloading: Set<Document>
        get() {
            val set = mutableSetOf<Document>()
            set.addAll(internalInDownloading)
            return set
        }

    @Synchronized
    fun getAllMetadata(): JSONArray {
        val result = JSONArray()
        for (doc in local.filter { it.metadata != null }) {
            val metadata = doc.metadata!!
            metadata.put("state", doc.statusValue)
            result.put(metadata)
        }
        for (doc in inDownloading.filter { it.metadata != null }) {
            val metadata = doc.metadata!!
            metadata.put("state", doc.statusValue)
            result.put(metadata)
        }
        return result
    }

    /**
     * Calling setChanged first means every notifyObservers call actually reaches the observers.
     */
    override fun notifyObservers(arg: Any?) {
        setChanged()
        super.notifyObservers(arg)
    }

    @Synchronized
    fun documentWith(uniqueId: Int, create: Boolean = false): Document? {
        var doc = getDocument(uniqueId, internalLocal)
        if (doc == null)
            doc = getDocument(uniqueId, internalInDownloading)
        if (doc == null && create)
            doc = Document(uniqueId, null, this)
        return doc
    }

    @Synchronized
    fun delete(document: Document): Boolean {
        val downloader = document.downloader
        if (downloader != null) {
            if (!document.cancelDownload())
                return false
        }
        else {
            val filePath = document.filePath
            if (filePath != null) {
                val uri = filePath.toURI()
                val file = File(uri)
                if (file.exists())
                    file.delete()
            }
        }
        internalInDownloading.remove(document)
        internalLocal.remove(document)
        save()
        document.checkReadable()
        return true
    }

    @Synchronized
    private fun save() {
        internalSaveErrors.clear()
        val set = HashSet<String>()
        for (doc in internalLocal) {
            try {
                set.add(doc.toJson().toString())
            }
            catch (throwable: Throwable) {
                internalSaveErrors[doc] = throwable
            }
        }
        pref.edit().putStringSet(KEY_LOCAL_LIST, set).apply()
    }

    private fun getDocument(uniqueId: Int, list: Set<Document>): Document? {
        for (doc in list)
            if (doc.uniqueId == uniqueId)
                return doc
        return null
    }

    @Synchronized
    internal fun removeFromDownloading(document: Document): Boolean {
        return internalInDownloading.remove(document)
    }

    @Synchronized
    internal fun moveToInDownloading(document: Document): Boolean {
        if (addNoDuplicate(internalInDownloading, document)) {
            if(internalLocal.remove(document))
                save()
            return true
        }
        return false
    }

    @Synchronized
    internal fun moveToLocal(document: Document): Boolean {
        if (addNoDuplicate(internalLocal, document)) {
            internalInDownloading.remove(document)
            save()
            return true
        }
        return false
    }
}
