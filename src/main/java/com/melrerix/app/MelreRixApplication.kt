/*
 * Application class that feeds hybrid web app settings, with URLs read from string resources plus
 * a fixed key and app id.
 */
package com.melrerix.app

import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.DataSetting
import com.elvavia.hybridwebapp.OneSignalApplication

class MelreRixApplication: OneSignalApplication("YOUR_ONESIGNAL_APP_ID"), DataSetting {
    override val angularUrl: String
        get() = getString(R.string.websiteUrl)

    override val phenixUrl: String
        get() = getString(R.string.phenixUrl)

    override fun onCreate() {
        super.onCreate()
        // Passes itself as both context and DataSetting, after the superclass setup has run.
        AppSetting.applySettings(this, this)
    }

    override val apiKey: String
        get() = "YOUR_API_KEY"

    override val appId: Int
        get() = 385

    /**
     * Null means no value is given here.
     */
    override val pressDataAppId: Int?
        get() = null
}
