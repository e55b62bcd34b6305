// Stand-in for the Piwik (Matomo) Android SDK's org.piwik.sdk.TrackerConfig: the server URL and
// the site id a tracker reports to.
package org.piwik.sdk

class TrackerConfig(val apiUrl: String, val siteId: Int) {
    companion object {
        @JvmStatic
        fun createDefault(apiUrl: String, siteId: Int): TrackerConfig = TrackerConfig(apiUrl, siteId)
    }
}
