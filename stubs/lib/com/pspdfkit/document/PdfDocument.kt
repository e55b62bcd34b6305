// Stand-in for PSPDFKit's com.pspdfkit.document.PdfDocument and PdfDocumentLoader: a document
// opened from a DataProvider. Apache PDFBox reads the PDF's page count, page labels and the URI
// links of each page; no page is drawn.
package com.pspdfkit.document

import android.content.Context
import com.pspdfkit.document.providers.DataProvider
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import java.io.ByteArrayOutputStream
import java.io.IOException

class PdfDocument internal constructor(
    val uid: String,
    val pageCount: Int,
    private val labels: List<String>,
    private val links: List<List<String>>,
) {
    /** The page's label as the PDF names it, else its number from 1. */
    fun getPageLabel(pageIndex: Int): String = labels[pageIndex]

    /** The URIs the page's link annotations open, in the page's order. */
    fun getLinkUris(pageIndex: Int): List<String> = links[pageIndex]
}

object PdfDocumentLoader {
    private const val BLOCK = 64 * 1024L

    @Throws(IOException::class)
    fun openDocument(@Suppress("UNUSED_PARAMETER") context: Context, source: DataProvider): PdfDocument {
        val size = source.getSize()
        if (size <= 0) throw IOException("The data provider holds no PDF")
        val bytes = ByteArrayOutputStream(size.toInt())
        var offset = 0L
        while (offset < size) {
            val block = source.read(minOf(BLOCK, size - offset), offset)
            if (block.isEmpty()) throw IOException("The data provider ended at $offset of $size bytes")
            bytes.write(block)
            offset += block.size
        }
        PDDocument.load(bytes.toByteArray()).use { pdf ->
            val count = pdf.numberOfPages
            val pdfLabels = pdf.documentCatalog.pageLabels?.labelsByPageIndices
            val labels = List(count) { pdfLabels?.getOrNull(it) ?: "${it + 1}" }
            val links = pdf.pages.map { page ->
                page.annotations.mapNotNull { ((it as? PDAnnotationLink)?.action as? PDActionURI)?.uri }
            }
            return PdfDocument(source.getUid(), count, labels, links)
        }
    }
}
