// Stand-in for PSPDFKit's com.pspdfkit.document.providers.DataProvider: where an opened
// document's PDF bytes come from (the reader's DLYDataProvider reads them out of its archive).
package com.pspdfkit.document.providers

interface DataProvider {
    /** The PDF's length in bytes. */
    fun getSize(): Long

    /** Up to size bytes of the PDF, from offset. */
    fun read(size: Long, offset: Long): ByteArray

    /** Names the document across openings (the stand-in view keeps its last viewed page by it). */
    fun getUid(): String
}
