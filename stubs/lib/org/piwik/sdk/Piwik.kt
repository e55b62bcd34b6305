// Stand-in for the Piwik (Matomo) Android SDK's entry point org.piwik.sdk.Piwik, which is not
// served: one instance per process that makes trackers. Nothing is sent anywhere.
package org.piwik.sdk

import android.content.Context

class Piwik private constructor() {
    /** Every tracker this instance made, oldest first. */
    val trackers = ArrayList<Tracker>()

    @Synchronized
    fun newTracker(config: TrackerConfig): Tracker {
        return Tracker(config).also { trackers.add(it) }
    }

    companion object {
        private val instance = Piwik()

        @JvmStatic
        fun getInstance(context: Context): Piwik = instance
    }
}
