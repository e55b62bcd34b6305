/*
 * Sends event data from the shared logger to a Matomo server through the Piwik SDK. setUserId and
 * sendData share one tracker, which is built from the app id the first time either of them runs.
 */
package com.elvavia.hybridwebapp.analytics

import android.content.Context
import com.elvavia.logger.DataKey
import com.elvavia.logger.DataKey.ACTION
import com.elvavia.logger.DataKey.CATEGORY
import com.elvavia.logger.DataKey.NAME
import com.elvavia.logger.DataKey.VALUE
import com.elvavia.logger.DataLoggerInterface
import org.piwik.sdk.Piwik
import org.piwik.sdk.Tracker
import org.piwik.sdk.TrackerConfig
import org.piwik.sdk.extra.TrackHelper

/**
 * Matomo
 */

class MatomoLogger(private val pressDataAppId: Int, private val context: Context) : DataLoggerInterface {

    /**
     * Lazy creation puts off the SDK setup until the first event or user id, and uses the context
     * given at construction.
     */
    private val tracker: Tracker by lazy {
        val config = TrackerConfig.createDefault("http://matomo.analytics.example", pressDataAppId)
        Piwik.getInstance(context).newTracker(config)
    }

    fun setUserId(userId: String) {
        tracker.setUserId(userId)
    }

    /**
     * Absent CATEGORY, ACTION or NAME keys are passed as null.
     */
    override fun sendData(data: Map<DataKey, String>) {
        // An event carries a value only when VALUE is present. Its text must parse as a float, for
        // example "3" becomes 3.0, or toFloat throws NumberFormatException.
        if (data.containsKey(VALUE))
            TrackHelper.track().event(data[CATEGORY],
                    data[ACTION])
                    .name(data[NAME])
                    .value(data[VALUE].toString().toFloat())
                    .with(tracker)
        else
            TrackHelper.track().event(data[CATEGORY],
                    data[ACTION])
                    .name(data[NAME])
                    .with(tracker)
    }

}
