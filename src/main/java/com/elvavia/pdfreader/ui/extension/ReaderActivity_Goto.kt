package com.elvavia.pdfreader.ui.extension

import com.elvavia.pdfreader.ui.ReaderActivity

/**
 * Shows the page, numbered from 1; a page the document lacks is ignored.
 */
fun ReaderActivity.gotoPage(pageNum: Int) {
    showPage(pageNum - 1)
}

/**
 * Shows the article of the archive's entity table; an unknown id is ignored.
 */
fun ReaderActivity.gotoEntity(entityId: String) {
    showEntity(entityId)
}
