/*
 * Hosts a PdfView that shows the ReaderActivity model's document and, as the view's
 * DocumentListener, reports page changes and link taps back to that activity. A page asked for
 * before the view holds a document is stored in pendingPageIndex and applied right after
 * setDocument in onViewCreated. onDestroyView drops the listener and the view, so a later
 * setPageIndex call is stored again until a new view gets its document.
 */
package com.elvavia.pdfreader.ui.pdffragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.elvavia.pdfreader.ui.ReaderActivity
import com.pspdfkit.document.PdfDocument
import com.pspdfkit.ui.PdfView

/**
 * Shows the reader's document with pdfConfiguration() and hands the pages on screen and the
 * links tapped to the ReaderActivity.
 */
class PDFFragment : Fragment(), PdfView.DocumentListener {

    private var pdfView: PdfView? = null

    /* page asked for before the view showed the document */
    private var pendingPageIndex: Int? = null

    private val readerActivity: ReaderActivity?
        get() = activity as? ReaderActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return PdfView(inflater.context).also { pdfView = it }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a ReaderActivity whose model holds a document, no listener or document is set,
        // and any stored page index stays pending.
        val document = readerActivity?.model?.document ?: return
        pdfView?.listener = this
        pdfView?.setDocument(document, pdfConfiguration())
        pendingPageIndex?.let { setPageIndex(it) }
        pendingPageIndex = null
    }

    override fun onDestroyView() {
        pdfView?.listener = null
        pdfView = null
        super.onDestroyView()
    }

    fun setPageIndex(pageIndex: Int) {
        // A view that exists but has no document yet counts as not ready, so the index is stored;
        // a second early call replaces the first.
        val view = pdfView?.takeIf { it.document != null }
        if (view == null) {
            pendingPageIndex = pageIndex
        } else {
            view.setPageIndex(pageIndex)
        }
    }

    override fun onPageChanged(document: PdfDocument, pageIndex: Int) {
        // All indexes on screen are sent, not only pageIndex, so the activity learns of every page
        // shown at once.
        val pages = pdfView?.visiblePageIndexes ?: return
        readerActivity?.onPagesShown(pages)
    }

    override fun onLinkClicked(document: PdfDocument, uri: String) {
        readerActivity?.onLinkClicked(uri)
    }
}
