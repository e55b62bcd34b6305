package com.elvavia.pdfreader.ui.delegate

/**
 * Told of the document's bonuses and of what the reader shows, to filter the bonuses.
 */
interface ReaderBonusDelegate {
    fun openBonuses(bonuses: ArrayList<Map<String, Any>>, timeIntervalClosure: ((Long, Map<String, Any>) -> Unit)?)
    fun changePage(atPage: List<Int>, withChangeReadingMode: Boolean)
    fun changeArticle(identifier: String, withChangeReadingMode: Boolean)
}
