/*
 * Supplies the per-app ids, key and base URLs that AppSetting.applySettings stores.
 */
package com.elvavia.hybridwebapp

// App specific infos
interface DataSetting {
    val appId: Int
    val apiKey: String
    val phenixUrl: String
    val angularUrl: String
    val pressDataAppId: Int?
}
