// Stand-in for the Piwik (Matomo) Android SDK's org.piwik.sdk.extra.TrackHelper: builds an event
// (category, action, name, value) and hands it to a tracker.
package org.piwik.sdk.extra

import org.piwik.sdk.Tracker

class TrackHelper private constructor() {
    class EventBuilder(private val category: String?, private val action: String?) {
        private var name: String? = null
        private var value: Float? = null

        fun name(name: String?): EventBuilder {
            this.name = name
            return this
        }

        fun value(value: Float?): EventBuilder {
            this.value = value
            return this
        }

        fun with(tracker: Tracker) {
            tracker.track(category, action, name, value)
        }
    }

    fun event(category: String?, action: String?): EventBuilder = EventBuilder(category, action)

    companion object {
        @JvmStatic
        fun track(): TrackHelper = TrackHelper()
    }
}
