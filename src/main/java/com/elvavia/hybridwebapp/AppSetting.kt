/*
 * Holds app-wide configuration in a companion object. applySettings must run before any other
 * member is read, or the lateinit fields throw UninitializedPropertyAccessException. It also
 * configures FidjiStoreKit from the same settings. The notification flag and the last seen website
 * version persist in a private SharedPreferences file. Those prefs let websiteUrl point to a
 * versioned offline copy.
 */
package com.elvavia.hybridwebapp

import android.content.Context
import com.elvavia.purchasemanager.FidjiStoreKit
import com.elvavia.purchasemanager.models.FidjiSetting
import java.net.URL

class AppSetting {
    companion object {
        private lateinit var dataSettings: DataSetting
        private lateinit var appContext: Context
        private const val PREF_FILE = "AppSettingsPreferences"
        private const val PREF_KEY_CURRENT_VERSION = "CURRENT_VERSION"
        private const val PREF_KEY_ALREADY_REQUESTED_NOTIFICATIONS = "ALREADY_REQUESTED_NOTIFICATIONS"

        fun applySettings(appContext: Context, dataSettings: DataSetting) {
            // Stores the application context, not the caller's context, so a short-lived Activity
            // is not held by this static field.
            AppSetting.appContext = appContext.applicationContext
            this.dataSettings = dataSettings

            FidjiStoreKit.define(
                context = AppSetting.appContext,
                setting  = FidjiSetting(
                    appId = dataSettings.appId,
                    fidjiServerUrl = URL(dataSettings.phenixUrl),
                    appSecret = dataSettings.apiKey
                )
            )
        }

        var alreadyRequestedNotifications: Boolean
            get() {
                // Defaults to false until the setter has stored a value. The setter's apply()
                // writes asynchronously.
                return appContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getBoolean(
                    PREF_KEY_ALREADY_REQUESTED_NOTIFICATIONS, false)
            }
            set(value) {
                appContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit()
                    .putBoolean(PREF_KEY_ALREADY_REQUESTED_NOTIFICATIONS, value).apply()
            }

        val appId: Int
            get() = dataSettings.appId

        val apiKey: String
            get() = dataSettings.apiKey

        val phenixUrl: String
            get() = dataSettings.phenixUrl

        internal val angularUrl: String
            get() = dataSettings.angularUrl


        val pressDataAppId: Int?
            get() = dataSettings.pressDataAppId

        internal var currentVersion: String?
            get() =
                appContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getString(PREF_KEY_CURRENT_VERSION, null)
            /**
             * Private setter: only extractWebsiteVersionFromUrl changes the stored version.
             */
            private set(value) {
                appContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit().putString(PREF_KEY_CURRENT_VERSION, value).apply()
            }

        fun extractWebsiteVersionFromUrl(url: String) {
            val versionRegexPattern = "(\\d+)\\.(\\d+)\\.(\\d+)".toRegex()
            // Check inside URL the version
            if (url.contains(angularUrl)) {
                // Example: angularUrl "A/" and url "A/1.4.2/index.html" leave "1.4.2/index.html",
                // and the first x.y.z match "1.4.2" is saved. With no match, the old version is
                // kept.
                versionRegexPattern.find(url.replace(angularUrl, ""), 0)?.let {
                    currentVersion = it.groupValues[0]
                }
            }
        }

        fun websiteUrl(online: Boolean): String {
            val url: String
            // Any angularUrl containing "192.168" always returns the base URL, whatever the online
            // state.
            if (angularUrl.contains("192.168")) {
                url = angularUrl
            } else if (!online && currentVersion != null) {
                // If we are offline we fetch the index of the current version
                url = "$angularUrl$currentVersion/"
            } else {
                url = angularUrl
            }
            return url
        }

        fun serviceUrl(suffix: String = ""): String {
            // Plain concatenation with no separator added: phenixUrl "P/", appId 12 and suffix
            // "/x" give "P/12/x".
            return phenixUrl + appId + suffix
        }
    }
}
