package com.melrerix.app

import android.util.Log
import com.elvavia.documentdownloader.DocumentDownloader
import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.DataSetting
import com.elvavia.hybridwebapp.activity.HybridActivity
import com.elvavia.hybridwebapp.analytics.CrashlyticsLogger
import com.elvavia.logger.Logger
import com.elvavia.purchasemanager.FidjiStoreKit
import com.melrerix.stubs.StubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.piwik.sdk.Piwik
import org.piwik.sdk.Tracker
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggerJobsTest {
    private val app get() = RuntimeEnvironment.getApplication() as MelreRixApplication
    private val covers = "http://127.0.0.1:${StubServer.PORT}${StubServer.PHENIX}covers"

    @Before
    fun noLoggers() {
        // The loggers' lists are static: they outlive the activities of earlier tests.
        Logger.crashloggers.clear()
        Logger.dataloggers.clear()
        Piwik.getInstance(app).trackers.clear()
    }

    @After
    fun reset() {
        FidjiStoreKit.instance = null
        StubServer.stop()
        // The catalog is static too: the next test starts without this one's documents.
        forgetCatalog()
    }

    /** Starts the app with a Matomo site id in its settings, as an app that sets pressDataAppId does. */
    private fun startWithPressData(siteId: Int): HybridActivity {
        AppSetting.applySettings(app, object : DataSetting by app {
            override val pressDataAppId: Int? = siteId
        })
        return launch().get()
    }

    /** The page's token: the device token, in the store of stubs/files/phenix/info.json. */
    private fun HybridActivity.giveToken(customerHash: String) = bridge.tokenChange(JSONObject()
        .put("token", DocumentDownloader.deviceToken(null)).put("isAuthentified", false)
        .put("storeSelected", JSONObject().put("id", "google").put("label", "Google Play"))
        .put("customerHash", customerHash).toString())

    /** The tracker of the registered MatomoLogger (made on its first use). */
    private fun tracker(): Tracker = Piwik.getInstance(app).trackers.last()

    private fun Tracker.event(action: String, name: String): Tracker.Event? =
        events.firstOrNull { it.action == action && it.name == name }

    // Analytics

    @Test
    fun withoutPressDataAppIdOnlyTheCrashLoggerIsRegistered() {
        launch()
        assertTrue(Logger.crashloggers.single() is CrashlyticsLogger)
        assertTrue(Logger.dataloggers.isEmpty())
    }

    @Test
    fun tokenWithCustomerHashBecomesTheUserId() {
        val activity = startWithPressData(12)
        activity.giveToken("h1")
        assertEquals(12, tracker().config.siteId)
        assertEquals("h1", tracker().userId)
    }

    @Test
    fun downloadsSendTheirEventsToTheDataLogger() {
        StubServer.start()
        val activity = startWithPressData(12)
        activity.giveToken("h1")
        activity.bridge.documentMainAction("""{"issue_id": 1001, "publication_title": "MelreRix", "issue_title": "1001", "cover_url": "$covers/1001"}""")
        assertTrue(waitFor { tracker().event("download_phenix++1001", "success") != null })
        val success = tracker().event("download_phenix++1001", "success")!!
        assertEquals(listOf(12, "h1", "kiosk", null), listOf(success.siteId, success.userId, success.category, success.value))
        assertTrue(tracker().event("download_phenix++1001", "launched") != null)

        // An issue the service does not have (with a cover that exists): its HTTP status is the value.
        activity.bridge.documentMainAction("""{"issue_id": 1999, "publication_title": "MelreRix", "issue_title": "1999", "cover_url": "$covers/1001"}""")
        assertTrue(waitFor { tracker().event("download_phenix++1999", "errorMsg") != null })
        assertEquals(404f, tracker().event("download_phenix++1999", "errorMsg")!!.value)
    }

    @Test
    fun purchaseErrorSendsTheStoreKitActionAndValue() {
        val activity = startWithPressData(12)
        activity.giveToken("h1")
        activity.bridge.purchaseWithOffer(JSONObject().put("issue_id", 77)
            .put("price", JSONObject().put("google_product_id", "com.melrerix.issue77"))
            .put("offers", JSONArray().put(JSONObject().put("type", "unit_purchase").put("offer_id", 601).put("restorable", true)))
            .toString(), "buyCb")
        assertTrue(waitFor { tracker().event("purchase++com.melrerix.issue77++601++77", "errorMsg") != null })
        // A Google Play error: 1100 plus the billing response code (3, billing unavailable).
        assertEquals(1103f, tracker().event("purchase++com.melrerix.issue77++601++77", "errorMsg")!!.value)
    }

    @Test
    fun unconfiguredCrashlyticsOnlyPrintsItsBadConfigurationLine() {
        launch()
        // Before any define, the refusal is caught and nothing is printed under its tag.
        Logger.log(Log.ERROR, "early")
        assertTrue(ShadowLog.getLogsForTag("CrashlyticsLogger").isEmpty())
        Logger.define("value", "KEY")
        Logger.log(Log.ERROR, "message")
        Logger.send(Exception("boom"))
        assertEquals(
            listOf("Bad configuration -> log not sent", "Bad configuration -> exception not sent"),
            ShadowLog.getLogsForTag("CrashlyticsLogger").map { it.msg }
        )
    }
}
