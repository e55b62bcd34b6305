/*
 * An Application base that initializes OneSignal on startup with the app id passed to it. It then
 * clears the downloader's device token and links the locally stored device identifier as the
 * OneSignal external user id.
 */
package com.elvavia.hybridwebapp

import android.app.Application
import androidx.preference.PreferenceManager
import com.elvavia.documentdownloader.DocumentDownloader
import com.onesignal.OneSignal

open class OneSignalApplication(private val oneSignalAppId: String) : Application() {
    override fun onCreate() {
        super.onCreate()
        initOneSignal()
    }

    private fun initOneSignal() {
        OneSignal.initWithContext(this)
        OneSignal.setAppId(oneSignalAppId)
        // Failures in this block are printed and swallowed so app startup continues. The OneSignal
        // init calls above are outside it.
        try {

            DocumentDownloader.deviceToken(null)

            val uniqueId =
                PreferenceManager.getDefaultSharedPreferences(this).getString("UniqueLocalDeviceIdentifier", null)
            // Skipped when no identifier has been saved yet.
            uniqueId?.let { OneSignal.setExternalUserId(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
