package com.melrerix.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.webkit.WebSettings
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.R
import com.elvavia.hybridwebapp.activity.CrashTest
import com.elvavia.hybridwebapp.activity.HybridActivity
import com.elvavia.hybridwebapp.activity.OtherWebActivity
import com.elvavia.hybridwebapp.activity.SettingsActivity
import com.elvavia.hybridwebapp.activity.SummaryActivity
import com.elvavia.hybridwebapp.tools.HybridAppGeneriqueTest
import com.elvavia.hybridwebapp.webkit.Token
import com.elvavia.purchasemanager.FidjiStoreKit
import com.elvavia.purchasemanager.models.TokenMode
import com.melrerix.stubs.StubServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.Observer
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class WebShellJobsTest {
    private val site = "http://127.0.0.1:8765/site/"

    /**
     * Running this both before and after each test means every test starts with the server down,
     * and a server left running by a failing test cannot answer for the next one.
     */
    @Before
    @After
    fun stopServer() = StubServer.stop()

    /**
     * Stays null until the activity has chosen what to load; since that choice arrives through the
     * main looper after background work, callers poll it with waitFor instead of reading it once.
     */
    private fun HybridActivity.loadedUrl(): String? = shadowOf(webView).lastLoadedUrl

    /**
     * Robolectric removes the intent from the shadow's queue, so each call returns the next
     * started activity; a second call for the same start does not see it again.
     */
    private fun startedIntent(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun startAppliesSettingsAndShowsLaunchScreen() {
        val activity = launch().get()
        assertTrue(activity.application is MelreRixApplication)
        assertEquals(385, AppSetting.appId)
        assertEquals(site, AppSetting.websiteUrl(true))
        assertEquals("http://127.0.0.1:8765/phenix/385", FidjiStoreKit.setting!!.fullFidjiUrl())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.launchScreen).visibility)
    }

    @Test
    fun onlineLoadsTheSiteWithoutCache() {
        StubServer.start()
        val activity = launch().get()
        assertTrue(waitFor { activity.loadedUrl() != null })
        assertEquals(site, activity.loadedUrl())
        assertEquals(WebSettings.LOAD_NO_CACHE, activity.webView.settings.cacheMode)
    }

    /**
     * With no server and no cached app, the bundled offline page is expected first; the test then
     * simulates a cached versioned site and expects a resume to switch to it.
     */
    @Test
    fun offlineLoadsTheBundledPageThenTheCachedVersion() {
        val controller = launch()
        val activity = controller.get()
        assertTrue(waitFor { activity.loadedUrl() != null })
        assertEquals("file:///android_asset/offline_without_cache/index.html", activity.loadedUrl())

        // Marking the app as cached and reporting a page start at "1.2.3/" stands for the page
        // having once loaded that version; the next resume is expected to reload that URL with the
        // default cache mode.
        activity.appInCache = true
        shadowOf(activity.webView).webViewClient.onPageStarted(activity.webView, site + "1.2.3/", null)
        controller.pause().resume()
        assertTrue(waitFor { activity.loadedUrl() == site + "1.2.3/" })
        assertEquals(WebSettings.LOAD_DEFAULT, activity.webView.settings.cacheMode)

        // A second pause and resume is expected to hide the launch screen while keeping the
        // versioned URL, so the reload is not repeated.
        val launchScreen = activity.findViewById<View>(R.id.launchScreen)
        controller.pause().resume()
        assertTrue(waitFor { launchScreen.visibility == View.GONE })
        assertEquals(site + "1.2.3/", activity.loadedUrl())
    }

    @Test
    fun defineDeviceTokenSendsDeviceInformation() {
        val activity = launch().get()
        activity.bridge.defineDeviceToken()
        assertTrue(waitFor { activity.sentJs?.contains("deviceApllicationInformation") == true })
        val js = activity.sentJs!!
        // The JSON sent to the page must carry the device token key, the device model, app id 385,
        // the API key, the version "1.0.0 (1)" and the angular version; the message names the
        // missing piece when one fails.
        listOf("\"device_token\"", Build.MODEL, "\"app_id\":385", "YOUR_API_KEY", "1.0.0 (1)", "angular_version")
            .forEach { assertTrue(it, js.contains(it)) }
        assertTrue(js.contains("127.0.0.1:8765"))
        // Sending device information is also expected to mark the app as cached, the flag the
        // offline test sets by hand.
        assertTrue(activity.appInCache)
    }

    /**
     * nativeAction is called with a method name plus zero, one or two arguments (data, callback);
     * failures are not thrown but logged under the tag HybridJSInterface, with the tried signature
     * in the message.
     */
    @Test
    fun nativeActionRunsTheNamedMethodOrReportsItMissing() {
        val activity = launch().get()
        activity.bridge.nativeAction("libraryIssues")
        assertTrue(waitFor { activity.sentJs?.contains("libraryCatalog") == true })

        activity.bridge.nativeAction("goToNativeView", "settings")
        idle()
        assertEquals(SettingsActivity::class.java.name, startedIntent(activity).component!!.className)

        // A callback name given as the third argument is expected to come back as a call on
        // window.priceCallback in the JavaScript sent to the page.
        activity.bridge.nativeAction("completeWithRealPrice", "{}", "priceCallback")
        assertTrue(waitFor { activity.sentJs?.contains("window.priceCallback") == true })
        // The unknown name is reported with the two-argument signature it was called with; the
        // second call finds documentMainAction but it fails on data that is not JSON.
        activity.bridge.nativeAction("noSuchAction", "{}", "cb")
        activity.bridge.nativeAction("documentMainAction", "not json")
        idle()
        val logs = ShadowLog.getLogsForTag("HybridJSInterface").map { it.msg }
        assertTrue(logs.any { it.contains("Could not find function: noSuchAction(data, callback)") })
        assertTrue(logs.any { it.contains("Function invocation failed: documentMainAction(data)") })
        // The warning dialog belongs to the sampler app only.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun catalogChangesResendTheLibrary() {
        val activity = launch().get()
        activity.bridge.libraryIssues()
        assertTrue(waitFor { activity.sentJs?.contains("libraryCatalog") == true })
        // Overwriting the last evaluated JavaScript with "reset" means the next check can only
        // pass if notifying the catalog's observers sends the library again.
        activity.executeJS("reset")
        idle()
        activity.catalogMgr.notifyObservers(null)
        assertTrue(waitFor { activity.sentJs?.contains("window.libraryCatalog") == true })
    }

    /**
     * A token is expected to reach observers and the store kit only when token, isAuthentified and
     * storeSelected are all present; each of the first three calls leaves one of them out.
     */
    @Test
    fun tokenChangeKeepsACompleteTokenOnly() {
        val activity = launch().get()
        val seen = mutableListOf<Token>()
        activity.tokenChangeObservable.addObserver(Observer { _, arg -> seen.add(arg as Token) })
        activity.bridge.tokenChange("""{"token":"abc","isAuthentified":true}""")
        activity.bridge.tokenChange("""{"token":"abc","storeSelected":{"id":1,"label":"Kiosk"}}""")
        activity.bridge.tokenChange("""{"isAuthentified":false,"storeSelected":{"id":1,"label":"Kiosk"}}""")
        // Checked right after the calls without running the looper, so token changes are expected
        // to be handled synchronously.
        assertTrue(seen.isEmpty())
        assertNull(FidjiStoreKit.setting!!.token)

        // The numeric store id 7 is expected to arrive as the string "7" both in the observed
        // Token and as the store kit's store, with the token in SYNCHRONIZED mode.
        activity.bridge.tokenChange("""{"token":"abc","isAuthentified":true,"storeSelected":{"id":7,"label":"Kiosk"},"customerHash":"h1"}""")
        assertEquals(1, seen.size)
        assertEquals("abc", seen[0].token)
        assertEquals("7", seen[0].storeSelected.id)
        assertEquals("h1", seen[0].customerHash)
        val setting = FidjiStoreKit.setting!!
        assertEquals("7", setting.store)
        assertEquals("abc", setting.token!!.value)
        assertEquals(TokenMode.SYNCHRONIZED, setting.token!!.mode)
    }

    @Test
    fun localRequestsAnswer404WithTheirReason() {
        val activity = launch().get()
        val client = shadowOf(activity.webView).webViewClient
        fun reason(url: String) = client.shouldInterceptRequest(activity.webView, request(url))!!.let {
            assertEquals(404, it.statusCode)
            it.reasonPhrase
        }
        assertTrue(reason("local://nothing/issue-id/1").contains("nothing"))
        assertTrue(reason("local://getcover/issue-id/999999").contains("999999"))
        assertTrue(reason("local://getcover/cover").contains("issue-id"))
        assertNull(client.shouldInterceptRequest(activity.webView, request(site)))
    }

    @Test
    fun mailAndPhoneLinksGoToTheirApps() {
        val activity = launch().get()
        val client = shadowOf(activity.webView).webViewClient
        // The mailto query is expected to be split into extras: the address into the EXTRA_EMAIL
        // array, cc, subject, and body as EXTRA_TEXT; true means the WebView does not load the
        // link.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("mailto:a@b.example?cc=c@d.example&subject=Hi&body=Text")))
        val mail = startedIntent(activity)
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("a@b.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        assertEquals("c@d.example", mail.getStringExtra(Intent.EXTRA_CC))
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT))

        // This uses the String overload of shouldOverrideUrlLoading; a tel: link is expected to
        // become ACTION_VIEW with the same URI, while an ordinary site URL returns false.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "tel:0123456789"))
        val dial = startedIntent(activity)
        assertEquals(Intent.ACTION_VIEW, dial.action)
        assertEquals("tel:0123456789", dial.dataString)
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request(site)))
    }

    @Test
    fun settingsScreenAppliesChangedUrls() {
        val activity = launch().get()
        activity.bridge.goToNativeView("settings")
        val intent = startedIntent(activity)
        assertEquals(HybridActivity::class.qualifiedName, intent.getStringExtra(SettingsActivity.KIOSK_ACTIVITY_CLASS))
        // A finishing activity cannot be reused, so each step builds a new SettingsActivity from
        // the same intent, which names the activity to restart.
        fun open() = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()

        var settings = open()
        val angular = settings.findViewById<EditText>(R.id.angularUrl)
        val phenix = settings.findViewById<EditText>(R.id.phenixUrl)
        assertEquals(site, angular.text.toString())
        assertEquals("http://127.0.0.1:8765/phenix/", phenix.text.toString())

        // An empty URL is expected to set the field's error and keep the screen open; applying the
        // unchanged values or cancelling is expected to just finish it.
        angular.setText("")
        settings.findViewById<Button>(R.id.applyButton).performClick()
        assertEquals(settings.getString(R.string.emptyField), angular.error)
        assertFalse(settings.isFinishing)

        settings = open()
        settings.findViewById<Button>(R.id.applyButton).performClick()
        assertTrue(settings.isFinishing)

        settings = open()
        settings.findViewById<Button>(R.id.cancelButton).performClick()
        assertTrue(settings.isFinishing)

        settings = open()
        // Only a changed URL is expected to be stored and to restart the launcher with CLEAR_TASK
        // and NEW_TASK set, so the old task is dropped.
        settings.findViewById<EditText>(R.id.angularUrl).setText("http://127.0.0.1:8765/other/")
        settings.findViewById<Button>(R.id.applyButton).performClick()
        assertEquals("http://127.0.0.1:8765/other/", AppSetting.websiteUrl(true))
        val restart = startedIntent(settings)
        assertEquals(HybridActivity::class.java.name, restart.component!!.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // The crash button is expected to throw CrashTest out of performClick, which runCatching
        // captures so the test can inspect it.
        val crash = runCatching { open().findViewById<Button>(R.id.testCrashButton).performClick() }
        assertTrue(crash.exceptionOrNull() is CrashTest)
    }

    @Test
    fun otherWebPageLoadsBehindTheWaitingViewAndCloses() {
        val activity = launch().get()
        // A JSON argument with a url is expected to open OtherWebActivity for that address instead
        // of a native screen.
        activity.bridge.goToNativeView("""{"url":"${site}help.html"}""")
        val intent = startedIntent(activity)
        assertEquals(OtherWebActivity::class.java.name, intent.component!!.className)

        var other = Robolectric.buildActivity(OtherWebActivity::class.java, intent).setup().get()
        val web = other.findViewById<android.webkit.WebView>(R.id.webView)
        assertEquals(site + "help.html", shadowOf(web).lastLoadedUrl)
        // The waiting view is expected to show from page start until page finish; closing through
        // the page's interface, the back button, or starting without an intent must all finish the
        // activity.
        val waiting = other.findViewById<View>(R.id.waitingView)
        shadowOf(web).webViewClient.onPageStarted(web, site + "help.html", null)
        assertEquals(View.VISIBLE, waiting.visibility)
        shadowOf(web).webViewClient.onPageFinished(web, site + "help.html")
        assertEquals(View.GONE, waiting.visibility)
        (shadowOf(web).getJavascriptInterface("android_interface") as OtherWebActivity.JSInterface).closeHelp()
        assertTrue(other.isFinishing)

        other = Robolectric.buildActivity(OtherWebActivity::class.java, intent).setup().get()
        other.findViewById<ImageView>(R.id.backButton).performClick()
        assertTrue(other.isFinishing)

        assertTrue(Robolectric.buildActivity(OtherWebActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun summaryLoadsTheTableOfContents() {
        val activity = launch().get()
        // The table-of-contents URL is expected to end with app id 385, "anonymous", then puc 3
        // and issue 45 in that order; without an intent the screen finishes at once.
        activity.bridge.documentSummaryAction("""{"puc": 3, "issue_id": 45}""")
        val intent = startedIntent(activity)
        val summary = Robolectric.buildActivity(SummaryActivity::class.java, intent).setup().get()
        val url = shadowOf(summary.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl
        assertTrue(url, url.endsWith("/fidji/385/anonymous/webview/toc-basic/3/45"))
        assertTrue(Robolectric.buildActivity(SummaryActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun animationsMoveTheViews() {
        val activity = launch().get()
        val web = activity.webView
        val shot = activity.findViewById<ImageView>(R.id.screenShotView)
        val container = activity.findViewById<View>(R.id.container) as android.view.ViewGroup
        // "prepare" is expected to place a bitmap of the page on top of the container, so later
        // actions can animate it against the WebView.
        activity.bridge.hybribAnimation("""{"action":"prepare"}""")
        idle()
        assertTrue(shot.drawable is BitmapDrawable)
        assertTrue(shot.isShown)
        assertEquals(shot, container.getChildAt(container.childCount - 1))

        // Each action runs for 100 ms, so waitFor polls until the final positions hold: push moves
        // the shot one width left and brings the WebView on top.
        activity.bridge.hybribAnimation("""{"action":"push","duration":100}""")
        assertTrue(waitFor { shot.translationX == -web.width.toFloat() && web.translationX == 0f })
        assertEquals(web, container.getChildAt(container.childCount - 1))

        // dismiss fades the shot out and lowers it by the WebView's height; modal brings the
        // WebView back to full opacity and zero vertical offset.
        activity.bridge.hybribAnimation("""{"action":"dismiss","duration":100}""")
        assertTrue(waitFor { shot.alpha == 0f && shot.translationY == web.height.toFloat() })

        activity.bridge.hybribAnimation("""{"action":"modal","duration":100}""")
        assertTrue(waitFor { web.alpha == 1f && web.translationY == 0f })

        // pop slides the shot one width to the right; cancel is expected to return the WebView's x
        // to 0.
        activity.bridge.hybribAnimation("""{"action":"pop","duration":100}""")
        assertTrue(waitFor { shot.translationX == web.width.toFloat() })
        activity.bridge.hybribAnimation("""{"action":"cancel"}""")
        assertTrue(waitFor { web.x == 0f })
    }

    @Test
    fun toastsUseTheStyledView() {
        val activity = launch().get()
        // Both the string and the resource-id overloads are expected to use the custom layout's
        // text view, top gravity and the toastTopOffset dimension.
        activity.toastMessage("Hello")
        idle()
        val toast = ShadowToast.getLatestToast()
        assertEquals("Hello", toast.view!!.findViewById<TextView>(R.id.text).text.toString())
        assertEquals(Gravity.TOP, toast.gravity)
        assertEquals(activity.resources.getDimensionPixelOffset(R.dimen.toastTopOffset), toast.yOffset)
        activity.toastMessage(R.string.downloadFailed)
        idle()
        assertEquals(activity.getString(R.string.downloadFailed),
            ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.text).text.toString())
    }

    @Test
    fun notificationPermissionIsAskedOnce() {
        val first = launch().get()
        val asked = shadowOf(first).lastRequestedPermission
        assertNotNull(asked)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0])
        // Even a denied answer is expected to record that the request was made, so the second
        // launch in the same test requests nothing.
        first.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(AppSetting.alreadyRequestedNotifications)
        assertNull(shadowOf(launch().get()).lastRequestedPermission)
    }

    @Test
    fun selfTestNamesTheFailingUrl() {
        // The activity is launched first so the application has applied its settings before the
        // self test reads its URLs.
        launch()
        val pool = Executors.newSingleThreadExecutor()
        // allTest runs on a pool thread and is joined with get(), so the test thread waits for the
        // result.
        fun run() = pool.submit<List<Pair<Boolean, String>>> { HybridAppGeneriqueTest().allTest() }.get()
        StubServer.start()
        assertTrue(run().all { it.first })
        StubServer.stop()
        // With the server down, exactly two checks are expected to fail, in this order: the phenix
        // info URL for app 385, then the site.
        val failures = run().filter { !it.first }.map { it.second }
        assertEquals(listOf("URL TEST FAIL : http://127.0.0.1:8765/phenix/385/info", "URL TEST FAIL : $site"), failures)
        pool.shutdown()
    }
}
