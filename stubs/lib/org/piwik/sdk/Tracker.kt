// Stand-in for the Piwik (Matomo) Android SDK's org.piwik.sdk.Tracker: it keeps each event it is
// given, with its site id and the user id set at that time, in a queue. Nothing is sent.
package org.piwik.sdk

import java.util.concurrent.ConcurrentLinkedQueue

class Tracker(val config: TrackerConfig) {
    class Event(
        val siteId: Int,
        val userId: String?,
        val category: String?,
        val action: String?,
        val name: String?,
        val value: Float?
    )

    private var currentUserId: String? = null
    val userId: String?
        get() = currentUserId

    /** The events tracked, oldest first. */
    val events = ConcurrentLinkedQueue<Event>()

    fun setUserId(userId: String?): Tracker {
        currentUserId = userId
        return this
    }

    fun track(category: String?, action: String?, name: String?, value: Float?) {
        events.add(Event(config.siteId, currentUserId, category, action, name, value))
    }
}
