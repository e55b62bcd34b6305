/*
 * Opens a document in a separate reader activity and relays that reader's events to the native
 * interface and its bonus component. The read method records the document, starts the activity and
 * keeps a pending page or entity target. The activity's lifecycle hooks register this object as
 * its delegates on creation and use the target once on the first resume. Page and article changes
 * are forwarded to the bonus component only for DLYDocument instances, skipping repeats. The
 * exitReader method clears the shared state so that the next read call is accepted.
 */
package com.elvavia.hybridwebapp.tools

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.elvavia.datamanager.DLYDocument
import com.elvavia.datamanager.Document
import com.elvavia.hybridwebapp.webkit.HybridNativeInterface
import com.elvavia.pdfreader.ui.ReaderActivity
import com.elvavia.pdfreader.ui.delegate.HandleWith
import com.elvavia.pdfreader.ui.delegate.ReaderBonusDelegate
import com.elvavia.pdfreader.ui.delegate.ReaderDelegate
import com.elvavia.pdfreader.ui.extension.gotoEntity
import com.elvavia.pdfreader.ui.extension.gotoPage
import java.lang.ref.WeakReference

class HybridAppReader(private val nativeInterface: HybridNativeInterface)
    : ReaderDelegate, ReaderBonusDelegate {

    /**
     * A non-null value blocks further read calls until exitReader or a failed launch resets it.
     */
    private var currentDocument: Document? = null
    private var currentArticle: String? = null
    private var currentPages: List<Int>? = null
    private var readerActivity: ReaderActivity? = null
    /**
     * Holds either an entity id String or a page Int, and is consumed on the next resume.
     */
    private var openAtPageOrEntity: Any? = null

    /**
     * Calls made while a document is open do nothing. An entity id takes precedence over a page:
     * read(doc, 5, "e1") stores "e1", while read(doc, 0) stores no target, because only pages
     * above zero count.
     */
    fun read(document: Document, pageNum: Int? = null, entityId: String? = null) {
        if (currentDocument == null) {
            try {
                currentDocument = document
                nativeInterface.updateReadingState(document, true)
                val intent = Intent(nativeInterface.context, ReaderActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                nativeInterface.context.startActivity(intent)
                openAtPageOrEntity = null
                if (entityId != null) {
                    openAtPageOrEntity = entityId
                } else if (pageNum != null && pageNum > 0) {
                    openAtPageOrEntity = pageNum
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Resetting here lets a later read call try again, and the reading state is set
                // back to false.
                currentDocument = null
                nativeInterface.updateReadingState(document, false)
            }
        }
    }

    fun gotoPage(pageNum: Int) {
        readerActivity?.gotoPage(pageNum)
    }

    fun gotoEntity(xmlEntity: String) {
        readerActivity?.gotoEntity(xmlEntity)
    }

    /**
     * Builds the title from the "metadata" JSON object, so publication "X" with issue "12" gives
     * "X n°12".
     */
    override fun documentTitle(): String? {
        currentDocument?.let { document ->
            val metadata = document.toJson().getJSONObject("metadata")
            return "${metadata.getString("publication_title")} n°${metadata.getString("issue_title")}"
        }
        return null
    }

    override fun exitReader() {
        currentDocument = null
        // The next document's first page or article is then reported even if it matches.
        currentPages = null
        currentArticle = null
        readerActivity = null
        nativeInterface.bonus.bonusController.release()
    }

    override fun fileUrl(): Uri? {
        currentDocument?.filePath?.let {
            // The string comes from filePath's toURI(), so the Uri carries a scheme rather than a
            // bare path.
            return Uri.parse(it.toURI().toString())
        }
        return null
    }

    override fun handleUrl(url: String?): HandleWith {
        if (url != null && url.startsWith("launch://")) {
            return HandleWith.NOTHING
        }
        return HandleWith.READER
    }

    override fun onTipClicked(entityId: String, tip: String) {}

    override fun openBonuses(
        bonuses: ArrayList<Map<String, Any>>,
        timeIntervalClosure: ((Long, Map<String, Any>) -> Unit)?
    ) {
        (currentDocument as? DLYDocument)?.let {
            nativeInterface.bonus.open(bonuses, it, timeIntervalClosure)
        }
        // Set even when the document is not a DLYDocument and no bonus was opened.
        nativeInterface.bonus.bonusController.isClosable = false
    }

    override fun changePage(atPage: List<Int>, withChangeReadingMode: Boolean) {
        // Kotlin list equality compares contents, so the same pages reported again are ignored.
        // Clearing currentArticle means that returning to an article is reported afresh.
        if (atPage == currentPages) return
        currentPages = atPage
        currentArticle = null
        if (currentDocument is DLYDocument)
            nativeInterface.bonus.changePage(atPage, withChangeReadingMode)
    }

    override fun changeArticle(identifier: String, withChangeReadingMode: Boolean) {
        if (identifier == currentArticle) return
        currentArticle = identifier; currentPages = null
        if (currentDocument is DLYDocument)
            nativeInterface.bonus.changeArticle(identifier, withChangeReadingMode)
    }

    override fun openReaderWithRxe(): Boolean {
        // True only while an entity target is pending; after the first resume it is false.
        return openAtPageOrEntity is String
    }

    internal fun onActivityResumed(activity: ReaderActivity) {
        activity.shareIsEnabled = false

        // Runs on every resume, not just the first one.
        currentDocument?.let { nativeInterface.updateReadingState(it, false) }

        // The target is used once, on the first resume; later resumes keep the current page.
        val openAtPageOrEntity = this.openAtPageOrEntity
        this.openAtPageOrEntity = null
        when (openAtPageOrEntity) {
            is Int -> { gotoPage(openAtPageOrEntity) }
            is String -> { gotoEntity(openAtPageOrEntity) }
        }
    }

    internal fun onActivityCreated(activity: ReaderActivity, savedInstanceState: Bundle?) {
        readerActivity = activity
        // The activity holds this object weakly, while this object keeps the activity until
        // exitReader.
        activity.readerDelegate = WeakReference(this)
        activity.readerBonusDelegate = WeakReference(this)
    }

    /**
     * No work is done on start, pause, stop, state saving or destroy.
     */
    internal fun onActivityStarted(activity: ReaderActivity) {
    }

    internal fun onActivityPaused(activity: ReaderActivity) {
    }

    internal fun onActivityStopped(activity: ReaderActivity) {
    }

    internal fun onActivitySaveInstanceState(activity: ReaderActivity, outState: Bundle?) {
    }

    internal fun onActivityDestroyed(activity: ReaderActivity) {
    }
}
