/*
 * Holds one open reader's PDF documents, bookmark provider and content flags. Page index and
 * reading mode live in MutableLiveData, so observers see changes. pageChangedIndex hands the page
 * index out as read-only LiveData.
 */
package com.elvavia.pdfreader.core.model.reader

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.elvavia.pdfreader.core.ModeType
import com.elvavia.pdfreader.core.extension.PDFReaderLogger
import com.pspdfkit.bookmarks.BookmarkProvider
import com.pspdfkit.document.PdfDocument
import java.util.UUID

data class ReaderModel(
    val id: UUID,
    var document: PdfDocument? = null,
    var thumbs: PdfDocument? = null,
    var bookmarksProvider: BookmarkProvider? = null,
    val isInverted: Boolean = false,
    val pageIndex: MutableLiveData<Int> = MutableLiveData(0),
    val hasXML: Boolean = false,
    val hasPdf: Boolean = false,
    val hasToc: Boolean = false,
    val hasBonus: Boolean = false,
    val fileType: PDFReaderLogger.FileType = PDFReaderLogger.FileType.PDF,
    val readingMode: MutableLiveData<ModeType> = MutableLiveData(ModeType.PDF),
    val bonuses: List<ReaderBonus> = listOf(),
    var identifierDisplayed: Boolean = false,
)

fun ReaderModel.pageChangedIndex(): LiveData<Int> = this.pageIndex
