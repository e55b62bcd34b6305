// Stand-in for PSPDFKit's PDF view (com.pspdfkit.ui): it draws no page content. It shows which
// pages are on screen ("3 / 8", or "2-3 / 8" for a two-page spread), previous and next buttons,
// and one button for each URI link those pages hold. It reports the document, each page change
// and each link tap to its listener, and with restoreLastViewedPage it opens a document again at
// the page last shown.
package com.pspdfkit.ui

import android.content.Context
import android.content.res.Configuration
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.configuration.page.PageLayoutMode
import com.pspdfkit.document.PdfDocument

class PdfView(context: Context) : LinearLayout(context) {

    interface DocumentListener {
        fun onDocumentLoaded(document: PdfDocument) {}
        fun onPageChanged(document: PdfDocument, pageIndex: Int) {}
        fun onLinkClicked(document: PdfDocument, uri: String) {}
    }

    var document: PdfDocument? = null
        private set
    private var configuration = PdfConfiguration.Builder().build()
    var pageIndex: Int = 0
        private set
    var listener: DocumentListener? = null

    private val pageText = TextView(context)
    private val links = LinearLayout(context).apply { orientation = VERTICAL }
    private val lastPages = context.getSharedPreferences("pspdfkit_last_viewed_page", Context.MODE_PRIVATE)

    init {
        orientation = VERTICAL
        addView(pageText)
        val buttons = LinearLayout(context)
        buttons.addView(Button(context).apply { text = "<"; setOnClickListener { previous() } })
        buttons.addView(Button(context).apply { text = ">"; setOnClickListener { next() } })
        addView(buttons)
        addView(links)
    }

    fun setDocument(document: PdfDocument, configuration: PdfConfiguration) {
        this.document = document
        this.configuration = configuration
        val last = if (configuration.isLastViewedPageRestorationEnabled) lastPages.getInt(document.uid, 0) else 0
        pageIndex = if (last in 0 until document.pageCount) last else 0
        listener?.onDocumentLoaded(document)
        show()
    }

    /** Shows the page; an index outside the document throws. */
    fun setPageIndex(index: Int) {
        val document = document ?: return
        require(index in 0 until document.pageCount) { "No page $index in a document of ${document.pageCount}" }
        if (index == pageIndex) return
        pageIndex = index
        show()
    }

    /** The page indexes on screen: the current page, or its spread in a two-page layout. */
    val visiblePageIndexes: List<Int>
        get() {
            val count = document?.pageCount ?: return listOf()
            val spreads = when (configuration.layoutMode) {
                PageLayoutMode.DOUBLE -> true
                PageLayoutMode.SINGLE -> false
                PageLayoutMode.AUTO -> resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            }
            if (!spreads) return listOf(pageIndex)
            val shift = if (configuration.isFirstPageAlwaysSingle) 1 else 0
            if (pageIndex < shift) return listOf(pageIndex)
            val first = pageIndex - (pageIndex - shift) % 2
            return listOf(first, first + 1).filter { it < count }
        }

    private fun previous() {
        val first = visiblePageIndexes.firstOrNull() ?: return
        if (first > 0) setPageIndex(first - 1)
    }

    private fun next() {
        val last = visiblePageIndexes.lastOrNull() ?: return
        if (last + 1 < (document?.pageCount ?: 0)) setPageIndex(last + 1)
    }

    private fun show() {
        val document = document ?: return
        val pages = visiblePageIndexes
        pageText.text = "${pages.joinToString("-") { document.getPageLabel(it) }} / ${document.pageCount}"
        links.removeAllViews()
        pages.flatMap { document.getLinkUris(it) }.forEach { uri ->
            links.addView(Button(context).apply {
                text = uri
                isAllCaps = false
                setOnClickListener { listener?.onLinkClicked(document, uri) }
            })
        }
        if (configuration.isLastViewedPageRestorationEnabled) {
            lastPages.edit().putInt(document.uid, pageIndex).apply()
        }
        listener?.onPageChanged(document, pageIndex)
    }
}
