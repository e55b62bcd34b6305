/*
 * Holds the app credentials and server URL, plus store and token fields that are set after
 * construction. fullFidjiUrl appends appId and adds a slash only when one is missing, so a base
 * URL ending in "/" plus appId 7 gives that URL followed by 7.
 */
package com.elvavia.purchasemanager.models

import java.net.URL

class FidjiSetting(val appId: Int, val fidjiServerUrl: URL, val appSecret: String) {

    var store : String? = null
    var token : FidjiToken? = null

    internal fun fullFidjiUrl() : String {
        return if (fidjiServerUrl.toString().endsWith("/")) {
            "$fidjiServerUrl$appId"
        } else {
            "$fidjiServerUrl/$appId"
        }
    }
}
