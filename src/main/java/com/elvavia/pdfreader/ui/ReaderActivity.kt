/*
 * Opens a DLY archive through DLYDataProvider, loads its PDF with PdfDocumentLoader and adds a
 * PDFFragment under a fixed tag. The archive's entities.json and bonus.json supply the articles
 * and the bonuses. onPagesShown, showPage, showEntity and onLinkClicked are the internal entry
 * points for reading events. onPagesShown and showEntity both go through changeState, which stores
 * the new state, refreshes the logger's reading context and tells readerBonusDelegate of a page or
 * article change. The delegates are weak references and are read in onCreate, so they must be set
 * before it runs.
 */
package com.elvavia.pdfreader.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.MutableLiveData
import com.elvavia.logger.Logger
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.core.ModeType
import com.elvavia.pdfreader.core.extension.PDFReaderLogger
import com.elvavia.pdfreader.core.extension.closeReader
import com.elvavia.pdfreader.core.extension.defineReaderContext
import com.elvavia.pdfreader.core.model.reader.ReaderBonus
import com.elvavia.pdfreader.core.model.reader.ReaderModel
import com.elvavia.pdfreader.core.model.reader.ReaderState
import com.elvavia.pdfreader.core.model.xml.Entity
import com.elvavia.pdfreader.core.provider.DLYDataProvider
import com.elvavia.pdfreader.ui.delegate.HandleWith
import com.elvavia.pdfreader.ui.delegate.ReaderBonusDelegate
import com.elvavia.pdfreader.ui.delegate.ReaderDelegate
import com.elvavia.pdfreader.ui.pdffragment.PDFFragment
import com.pspdfkit.document.PdfDocumentLoader
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Shows a document archive's PDF pages. The app's lifecycle callbacks give it its delegates while
 * it is created: the document comes from readerDelegate, and readerBonusDelegate gets the
 * archive's bonuses and each page or article change.
 */
class ReaderActivity : AppCompatActivity() {

    /**
     * Any change rebuilds the options menu, so the share item appears or disappears.
     */
    var shareIsEnabled: Boolean = true
        set(value) {
            field = value
            invalidateOptionsMenu()
        }
    /**
     * Both delegates are weak, so once one has been collected, every call through it is skipped.
     */
    var readerDelegate: WeakReference<ReaderDelegate>? = null
    var readerBonusDelegate: WeakReference<ReaderBonusDelegate>? = null

    internal var model: ReaderModel? = null
        private set

    /* the archive's articles, with the pages each covers */
    internal var entities: List<Entity> = listOf()
        private set

    /* what is on screen, as last reported */
    internal var state = ReaderState()
        private set

    /**
     * Stays open for the document's lifetime and is closed in onDestroy.
     */
    private var dataProvider: DLYDataProvider? = null

    /**
     * Found by tag, so a fragment restored after recreation is reused instead of being added a
     * second time.
     */
    private val pdfFragment: PDFFragment?
        get() = supportFragmentManager.findFragmentByTag(PDF_FRAGMENT) as? PDFFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pdfreader_activity_reader)
        val toolbar = findViewById<Toolbar>(R.id.reader_toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_close_clear_cancel)
        toolbar.setNavigationOnClickListener { finish() }

        // With no delegate, the title is empty and fileUrl is null, so openDocument returns null
        // and the reader finishes at once.
        val delegate = readerDelegate?.get()
        title = delegate?.documentTitle() ?: ""
        val mode = if (delegate?.openReaderWithRxe() == true) ModeType.ARTICLE else ModeType.PDF
        // An archive that cannot be opened closes the reader; onDestroy still ends the session.
        val model = openDocument(delegate?.fileUrl(), mode) ?: run {
            finish()
            return
        }
        this.model = model
        state = ReaderState(mode = mode)
        // After recreation the fragment manager already holds the fragment, and adding it again
        // would stack a second one.
        if (pdfFragment == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.reader_pdf, PDFFragment(), PDF_FRAGMENT)
                .commit()
        }
        // Bonuses are handed over as plain maps copied into a new ArrayList, with null as the
        // second argument.
        readerBonusDelegate?.get()?.openBonuses(ArrayList(model.bonuses.map { it.infos }), null)
    }

    override fun onDestroy() {
        super.onDestroy()
        dataProvider?.close()
        dataProvider = null
        // On a configuration change only the provider is closed. Clearing the logger's context and
        // calling exitReader happen only when the activity is finishing.
        if (isFinishing) {
            Logger.closeReader()
            readerDelegate?.get()?.exitReader()
        }
    }

    private fun openDocument(uri: Uri?, mode: ModeType): ReaderModel? {
        uri ?: return null
        val provider = try {
            DLYDataProvider(WeakReference(uri))
        } catch (e: Exception) {
            Logger.send(e)
            return null
        }
        // The provider is stored before the isOpen check, so onDestroy also closes a provider that
        // did not open.
        dataProvider = provider
        if (!provider.isOpen()) return null
        val document = try {
            // An IOException while loading goes to the crash loggers, and the null result makes
            // onCreate finish.
            PdfDocumentLoader.openDocument(this, provider)
        } catch (e: IOException) {
            Logger.send(e)
            return null
        }
        entities = readEntities(provider)
        val bonuses = readBonuses(provider)
        return ReaderModel(
            UUID.randomUUID(),
            document = document,
            hasXML = entities.isNotEmpty(),
            hasPdf = true,
            hasBonus = bonuses.isNotEmpty(),
            fileType = PDFReaderLogger.FileType.DLY,
            readingMode = MutableLiveData(mode),
            bonuses = bonuses
        )
    }

    /**
     * The entity table maps each article id to its pages, numbered from 1.
     */
    private fun readEntities(provider: DLYDataProvider): List<Entity> {
        // A missing file gives no entities. For example, {"interview":[2,3]} gives page [2,3],
        // pageIndex [1,2], and entityIndex equal to the key's position in iteration.
        val table = provider.contentFile(ENTITIES_FILE)?.let { JSONObject(String(it)) } ?: return listOf()
        return table.keys().asSequence().mapIndexed { index, id ->
            val pages = table.getJSONArray(id).let { array -> MutableList(array.length()) { array.getInt(it) } }
            Entity().apply {
                this.id = id
                page = pages
                pageIndex = pages.map { it - 1 }
                entityIndex = index
            }
        }.toList()
    }

    private fun readBonuses(provider: DLYDataProvider): List<ReaderBonus> {
        val list = provider.contentFile(BONUSES_FILE)?.let { JSONArray(String(it)) } ?: return listOf()
        return List(list.length()) { ReaderBonus(jsonToMap(list.getJSONObject(it))) }
    }

    private fun jsonToMap(json: JSONObject): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        json.keys().forEach { key ->
            when (val value = json.get(key)) {
                // JSON nulls are dropped, so a key whose value is null is absent from the map.
                JSONObject.NULL -> {}
                is JSONArray -> map[key] = ArrayList<Any>().apply { for (i in 0 until value.length()) add(value.get(i)) }
                is JSONObject -> map[key] = jsonToMap(value)
                else -> map[key] = value
            }
        }
        return map
    }

    /**
     * Called with the page indexes on screen after each page change. In PDF mode the pages are
     * reported; in article mode the article on those pages is, the current one kept while it
     * covers them.
     */
    internal fun onPagesShown(pageIndexes: List<Int>) {
        val model = model ?: return
        val document = model.document ?: return
        if (pageIndexes.isEmpty()) return
        // The first index on screen is published through model.pageIndex.
        model.pageIndex.value = pageIndexes.first()
        // Indexes counted from 0 become page numbers counted from 1, matching Entity.page; for
        // example, [1,2] becomes [2,3].
        val pages = pageIndexes.map { it + 1 }
        val labels = pageIndexes.map { document.getPageLabel(it) }
        if (model.readingMode.value == ModeType.ARTICLE) {
            // The current article is kept while any shown page belongs to it; otherwise the first
            // entity covering a shown page is taken, or null if none does. For example, an article
            // on [3,4] stays current when pages [4,5] are shown.
            val entity = state.entity?.takeIf { current -> current.page.any { it in pages } }
                ?: entities.firstOrNull { entity -> entity.page.any { it in pages } }
            changeState(ReaderState(pages, labels, ModeType.ARTICLE, entity))
        } else {
            changeState(ReaderState(pages, labels, ModeType.PDF))
        }
    }

    private fun changeState(newState: ReaderState) {
        // The diff is taken against the old state before the old state is replaced.
        val diff = state.diff(newState)
        state = newState
        // The logger context is refreshed on every call, even when the diff is OTHER.
        model?.let { Logger.defineReaderContext(it.fileType, newState.infosForLogger()) }
        when (diff) {
            ReaderState.StateDiffType.PAGE_INDEX ->
                readerBonusDelegate?.get()?.changePage(newState.pages, false)
            // An article change with no entity reports nothing.
            ReaderState.StateDiffType.ENTITY -> newState.entity?.id?.let {
                readerBonusDelegate?.get()?.changeArticle(it, false)
            }
            ReaderState.StateDiffType.OTHER -> {}
        }
    }

    /**
     * Shows the page (from 0); a page outside the document is ignored.
     */
    internal fun showPage(pageIndex: Int) {
        val pageCount = model?.document?.pageCount ?: return
        // For example, with 10 pages only indexes 0 through 9 move the fragment.
        if (pageIndex in 0 until pageCount) {
            pdfFragment?.setPageIndex(pageIndex)
        }
    }

    /**
     * Goes to the article's first page; in article mode the article becomes the one read.
     */
    internal fun showEntity(entityId: String) {
        val entity = entities.firstOrNull { it.id == entityId } ?: return
        if (model?.readingMode?.value == ModeType.ARTICLE) {
            // The pages on screen are kept and only the article changes.
            changeState(ReaderState(state.pages, state.pagesLabels, ModeType.ARTICLE, entity))
        }
        // pageIndex counts from 0, and an entity with no pages does not move the view.
        entity.pageIndex.firstOrNull()?.let { showPage(it) }
    }

    internal fun onLinkClicked(uri: String) {
        // The delegate chooses: READER opens the link with ACTION_VIEW, and if no app can handle
        // it the error goes to the crash loggers.
        when (readerDelegate?.get()?.handleUrl(uri)) {
            HandleWith.READER -> try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
            } catch (e: ActivityNotFoundException) {
                Logger.send(e)
            }
            HandleWith.NOTHING, null -> {}
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (shareIsEnabled) {
            menu.add(Menu.NONE, SHARE_ITEM, Menu.NONE, R.string.pdfreader_share)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != SHARE_ITEM) return super.onOptionsItemSelected(item)
        // Shares the title and the pages on screen, e.g. "Le Mag n°12, p. 2-3".
        val text = "$title, p. ${state.pagesLabels.joinToString("-")}"
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(intent, null))
        return true
    }

    companion object {
        private const val PDF_FRAGMENT = "pdf_fragment"
        private const val SHARE_ITEM = 1
        private const val ENTITIES_FILE = "entities.json"
        private const val BONUSES_FILE = "bonus.json"
    }
}
