package com.elvavia.hybridwebapp.activity

import com.elvavia.hybridwebapp.AppSetting

/**
 * Loading by default the table content of a publication.
 */
class SummaryActivity : OtherWebActivity() {

    companion object {
        const val TEMPLATE_TOC =
            "https://docs.example/services/fidji/%d/anonymous/webview/toc-basic/%d/%d"
        const val KEY_PUC = "PUC"
        const val KEY_DOC_ID = "DOC_ID"
    }

    /**
     * Loads the content of the Table Of Content of a publication.
     */
    override fun loadWebView() {
        // Both PUC and DOC_ID are required. Otherwise the activity closes.
        if (intent.extras != null && intent.hasExtra(KEY_PUC) && intent.hasExtra(KEY_DOC_ID)) {
            // The -1 default applies only when the extra holds no Int.
            val puc = intent.getIntExtra(KEY_PUC, -1)
            val docId = intent.getIntExtra(KEY_DOC_ID, -1)
            // For example, appId 12, puc 3 and docId 45 end in
            // ".../fidji/12/anonymous/webview/toc-basic/3/45".
            val url = String.format(TEMPLATE_TOC, AppSetting.appId, puc, docId)
            webView.loadUrl(url)
            return
        }
        finish()
    }
}
