/*
 * Hosts a hybrid web app in a WebView and serves as the native side of its JavaScript bridge.
 * onCreate builds the layout, configures the WebView, registers the bridge object, observes the
 * catalog manager and subscribes to lifecycle callbacks for every activity of the application.
 * Each onResume shows the launch screen and runs an internet check. Its callback loads the online
 * URL, the offline URL or a bundled no-cache page, and reloads only when the online state has
 * changed. Bridge calls open mail, dialer, web, summary and settings screens, run JavaScript, and
 * drive screenshot-based transitions. Lifecycle events track the current activity and forward
 * ReaderActivity events to reader.
 */
package com.elvavia.hybridwebapp.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.MailTo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.elvavia.datamanager.CatalogManager
import com.elvavia.datamanager.DLYDocument
import com.elvavia.datamanager.Document
import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.OneSignalApplication
import com.elvavia.hybridwebapp.R
import com.elvavia.hybridwebapp.analytics.HybridAppLogger
import com.elvavia.hybridwebapp.task.HybridAccesssCheckTask
import com.elvavia.hybridwebapp.task.InternetAccessCallback
import com.elvavia.hybridwebapp.tools.HybridAppBonus
import com.elvavia.hybridwebapp.tools.HybridAppReader
import com.elvavia.hybridwebapp.tools.styledToastMessage
import com.elvavia.hybridwebapp.webkit.HybridAnimationType
import com.elvavia.hybridwebapp.webkit.HybridJSInterface
import com.elvavia.hybridwebapp.webkit.HybridNativeInterface
import com.elvavia.hybridwebapp.webkit.HybridWebViewClient
import com.elvavia.hybridwebapp.webkit.Token
import com.elvavia.hybridwebapp.webkit.URLResponse
import com.elvavia.pdfreader.ui.ReaderActivity

import java.util.Observable
import java.util.Observer

import org.json.JSONException
import org.json.JSONObject

open class HybridActivity : AppCompatActivity(), InternetAccessCallback, Observer, HybridNativeInterface,
    Application.ActivityLifecycleCallbacks {
    /**
     * Wraps java.util.Observable so a new token can be pushed to observers such as the logger
     * added in onCreate.
     */
    inner class TokenObservable : Observable() {
        internal fun newToken(token: Token) {
            // notifyObservers does nothing unless the changed flag is set first, so each token is
            // announced even if it equals the previous one.
            setChanged()
            notifyObservers(token)
            clearChanged()
        }
    }

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    override lateinit var catalogMgr : CatalogManager

    private lateinit var sharedPref: SharedPreferences
    /**
     * Starts as Undefined, so the first connectivity result never matches it and always triggers a
     * page load.
     */
    private var previousOnlineState = OnlineState.Undefined
    // Implémentation JSInterface
    private lateinit var jsInterface: HybridJSInterface // La référence à l'interface doit être réutilisée
    private lateinit var webView: WebView
    private lateinit var launchScreen: View
    private val logger by lazy {
        HybridAppLogger(this)
    }
    override val reader: HybridAppReader by lazy {
        HybridAppReader(this)
    }
    override val bonus: HybridAppBonus by lazy {
        HybridAppBonus(this)
    }
    /**
     * Holds the activity from the last created, started or resumed callback; paused, stopped and
     * destroyed callbacks never clear it.
     */
    private var _currentActivity: Activity? = null

    override val tokenChangeObservable: TokenObservable = TokenObservable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Backs appInCache, so it must be set before the first onResume check reads that property.
        sharedPref = getSharedPreferences("HybridData", Context.MODE_PRIVATE)
        tokenChangeObservable.addObserver(logger)
        if (Document.documentsFolderRootPath == null) {
            Document.documentsFolderRootPath = "file://" + applicationContext.filesDir.path + "/"
        }
        setContentView(R.layout.activity_hybrid)
        webView = findViewById(R.id.webView)
        launchScreen = findViewById(R.id.launchScreen)
        // Returning true consumes every touch, so nothing under the launch screen reacts while it
        // is visible.
        launchScreen.setOnTouchListener { _, _ -> true }
        // Settings de la webview
        setWebSettings()
        // Initialisation de la librairie
        catalogMgr = CatalogManager.getDefault(applicationContext)
        // Observation de la librairie
        catalogMgr.addObserver(this)
        // Observation du lifecycle des activités
        application.registerActivityLifecycleCallbacks(this)
        // Used by prepareAnimation and hybridAnimation as the frozen image of the previous page.
        screenShotView = findViewById(R.id.screenShotView)
        // Puts the WebView last in its parent's child order, so it draws above its siblings at
        // start.
        webView.bringToFront()
    }

    private fun setWebSettings() {
        webView.settings.apply { // Indicates that the JavaScript DOM storage API is enabled for the web view. Doesn't have any effect when localStorage is disabled.
            domStorageEnabled = true
            // Replaces the whole user agent rather than appending to it, so the page sees only
            // this identifier.
            userAgentString = "com.elvavia.hybride.app.android"
            // Sets whether this WebView should allow access to files.
            // This enables the use of the file scheme in src attributes fpr example.
            allowFileAccess = true // Mixed HTTP/HTTPS content is loaded in compatibility mode.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Enables JavaScript (needed for discussion between JavaScript and Java objects)
            javaScriptEnabled = true
        }
        // To be able to reuse the jsInterface anywhere in this class, we must store its
        // reference.
        jsInterface = createJSInterface();
        // Exposes the bridge to page scripts under the global name Android.
        webView.addJavascriptInterface(jsInterface, "Android" )
        webView.webViewClient = HybridWebViewClient(this)
    }

    /**
     * Called once from setWebSettings; subclasses override it to return a specialised
     * HybridJSInterface.
     */
    protected open fun createJSInterface(): HybridJSInterface {
        return HybridJSInterface(this)
    }

    /**
     * Returns an empty map rather than null, meaning no extra URL interception unless a subclass
     * overrides it.
     */
    override fun aditionnalUrlInsterception(): Map<String, (DLYDocument) -> URLResponse?>? {
        return mapOf()
    }

    /**
     * Ignores the observable and its argument. Any catalog notification simply asks the page to
     * refresh its list of issues.
     */
    override fun update(observable: Observable?, param: Any?) {
        jsInterface.libraryIssues()
    }

    override fun onResume() {
        super.onResume()
        // POST_NOTIFICATIONS is a runtime permission only from Android 13. The check runs on every
        // resume but prompts at most once.
        if (application is OneSignalApplication && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPostNotification()
        }
        // Runs on every resume, not just on creation, so returning to the app rechecks
        // connectivity.
        loadWebsite()
    }

    private val REQUEST_CODE = 111
    /**
     * Three outcomes: already granted, already prompted once, or a new system prompt. Only the
     * last one leads to onRequestPermissionsResult.
     */
    private fun requestPostNotification() {
        if (ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            Log.d("Notifications", "PERMISSION ALREADY GRANTED")
        } else if (AppSetting.alreadyRequestedNotifications) {
            Log.d("Notifications", "PERMISSION ALREADY PROMPTED")
        } else {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Check if the permission request was for POST_NOTIFICATIONS
        if (requestCode == REQUEST_CODE) {
            // Set whether the user granted or denied, so later resumes never prompt again.
            AppSetting.alreadyRequestedNotifications = true
            // Check if the permission was granted or not
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, you can now post notifications
                Log.d("Notifications", "PERMISSION GRANTED")
            } else {
                // Permission denied, handle this case if needed
                Log.d("Notifications", "PERMISSION DENIED")
            }
        }
    }

    private fun loadWebsite() {
        launchScreen.visibility = View.VISIBLE
        // Asynchronous. The result comes back through onInternetAccessChecked, and the launch
        // screen stays visible until then.
        HybridAccesssCheckTask(this).execute()
    }

    override fun onInternetAccessChecked(isOnline: Boolean) {
        // The check may finish after the activity has begun closing, so it must not touch the
        // WebView then.
        if (isFinishing || isDestroyed) return
        // Offline with nothing cached shows a bundled page. previousOnlineState is left unchanged,
        // so the next check still loads the real site.
        if (!isOnline && !appInCache) {
            webView.loadUrl("file:///android_asset/offline_without_cache/index.html")
            return
        }
        val onlineState: OnlineState = if (isOnline) OnlineState.Online else OnlineState.Offline

        // For example, resuming while still Online after an earlier Online load skips the reload
        // and just hides the launch screen.
        if (previousOnlineState == onlineState) {
            launchScreen.visibility = View.GONE
            return
        }
        // On a state change the launch screen stays visible until something calls
        // hideLaunchScreen.
        val url = AppSetting.websiteUrl(isOnline)
        // Online bypasses the WebView cache and always fetches from the network. Offline uses
        // LOAD_DEFAULT so cached resources can serve the page.
        webView.settings.cacheMode = if(isOnline) WebSettings.LOAD_NO_CACHE else WebSettings.LOAD_DEFAULT
        webView.loadUrl(url)
        previousOnlineState = onlineState
    }

    override fun onDestroy() {
        // Undoes the two registrations made in onCreate before the activity goes away.
        catalogMgr.deleteObserver(this)
        application.unregisterActivityLifecycleCallbacks(this)
        super.onDestroy()
    }

    override val context: Context
        get() = this

    /**
     * Persisted under the key appInCache. apply() writes asynchronously, but later reads in this
     * process already see the new value.
     */
    override var appInCache: Boolean
        // Defaults to false until a value has been stored.
        get() = sharedPref.getBoolean("appInCache", false)
        set(value) {
            val editor = sharedPref.edit()
            editor.putBoolean("appInCache", value)
            editor.apply()
        }

    override fun hideLaunchScreen() {
        launchScreen.visibility = View.GONE
    }

    override fun showLaunchScreen() {
        launchScreen.visibility = View.VISIBLE
    }


    override fun openExternalMailer(url: String) {
        try {
            val mailTo = MailTo.parse(url)
            val sendIntent = Intent(Intent.ACTION_SEND)
            // The mailto recipient is wrapped in an array as EXTRA_EMAIL expects, while cc, body
            // and subject are passed as the parsed strings.
            sendIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(mailTo.to))
            sendIntent.putExtra(Intent.EXTRA_TEXT, mailTo.body)
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, mailTo.subject)
            sendIntent.putExtra(Intent.EXTRA_CC, mailTo.cc)
            // The rfc822 type limits the handlers to apps that accept e-mail.
            sendIntent.type = "message/rfc822"
            startActivity(sendIntent)
        } catch (exception: ActivityNotFoundException) {
            // With no mail app installed, the request is only logged and the user sees nothing.
            Log.e("HybridActivity", "Could not find mailer application")
        }

    }

    override fun openExternalDial(url: String) {
        try {
            // The URL is passed unchanged to ACTION_VIEW, so its scheme decides which app handles
            // it.
            val sendIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(sendIntent)
        } catch (exception: ActivityNotFoundException) {
            Log.e("HybridActivity", "Could not find phone application")
        }

    }

    override fun executeJS(javascript: String) {
        // evaluateJavascript must run on the WebView's thread. Posting lets bridge callbacks from
        // other threads call this method. The null callback discards the script's result.
        webView.post {
            webView.evaluateJavascript(
                javascript,
                null
            )
        }
    }

    // Vue d'un contenu web site externe
    @Throws(JSONException::class)
    override fun otherWebView(json: String) { // Récupération de l'URL à afficher
        // Throws JSONException if the url key is missing. The cast below fails if the value is not
        // a string.
        val url = JSONObject(json)["url"]
        // Lancement de l'activité
        val intent = Intent(this, OtherWebActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(OtherWebActivity.KEY_URL_TO_LOAD, url as String)
        startActivity(intent)
    }

    // Lancement du résumé d'un contenu
    @Throws(JSONException::class)
    override fun summaryView(json: String) {
        val summaryObject = JSONObject(json)
        // Both values must be JSON integers. A string or long value makes the cast throw
        // ClassCastException.
        val puc = summaryObject["puc"] as Int
        val documentId = summaryObject["issue_id"] as Int
        // Lancement de l'activité
        val intent = Intent(this, SummaryActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(SummaryActivity.KEY_PUC, puc)
        intent.putExtra(SummaryActivity.KEY_DOC_ID, documentId)
        startActivity(intent)
    }

    // Lancement de l'activité des réglages
    override fun openSettingsActivity() { // Lancement de l'activité
        val intent = Intent(this, SettingsActivity::class.java)
        // Passes the runtime class name, so a subclass of this activity sends its own name rather
        // than HybridActivity.
        intent.putExtra(SettingsActivity.KIOSK_ACTIVITY_CLASS, this::class.qualifiedName)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    override fun toastMessage(messageId: Int) {
        this.styledToastMessage(messageId)
    }

    override fun toastMessage(message: String) {
        this.styledToastMessage(message)
    }

    override fun nativeActionNotFound(
        action: String,
        data: String?,
        callback: String?
    ) { // Only within the sampler app the Native Action Not Found Warning must be shown
        // The dialog only appears in that package name. Every other build ignores unknown actions
        // silently.
        if (packageName != "com.elvavia.delimobi.sampler") {
            return
        }
        val dialogTitle = getString(R.string.nativeActionNotFoundTitle, action)
        // Dialog Builder
        val builder =
            AlertDialog.Builder(this).setTitle(dialogTitle)
        // Verify if data or callback parameters appear
        if (data != null) {
            // Inflated without a parent because the dialog becomes its container.
            val dataView: View = LayoutInflater.from(this).inflate(R.layout.data_view, null)
            val dataEdit = dataView.findViewById<EditText>(R.id.dataEdit)
            // Display data parameter in data view's edit text
            dataEdit.setText(data)
            builder.setView(dataView)
        }
        if (callback != null) { // Create the "Callback" button
            val callbackTitle = getString(R.string.callback, callback)
            // This button opens a second dialog where a parameter can be typed for the named
            // callback.
            builder.setNegativeButton(callbackTitle) { _, _ -> showCallbackParameter(callback) }
        }
        // Create the "Cancel" button
        builder.setNeutralButton(android.R.string.cancel, null)
        // Display the dialog
        builder.show()
    }

    /**
     * Lets a tester send arbitrary text as the callback argument. The text is passed as typed to
     * jsInterface.callJs.
     */
    private fun showCallbackParameter(callback: String) {
        // Dialog title
        val dialogTitle = getString(R.string.callbackTitle, callback)
        // Dialog Builder
        val builder =
            AlertDialog.Builder(this).setTitle(dialogTitle)

        // Add a custom view with a singleline edit text for the json object parameter
        val paramView: View =
            LayoutInflater.from(this).inflate(R.layout.param_view, null)
        val paramEdit = paramView.findViewById<EditText>(R.id.paramEdit)
        builder.setView(paramView)

        // Create the "Call" button
        builder.setPositiveButton(R.string.call) { _, _ ->
            // Get the json object parameter from the edit text
            val param = paramEdit.text.toString()
            // Call the callback
            jsInterface.callJs(callback, param)
        }
        // Create the "Cancel" button
        builder.setNeutralButton(android.R.string.cancel, null)
        // Display the dialog
        builder.show()
    }


    private lateinit var screenShotView: ImageView

    override fun prepareAnimation() {
        // Draws the current container into an ARGB_8888 bitmap of the same size. The outgoing page
        // stays visible while the WebView loads the next one.
        runOnUiThread { // 1. Convert the container content to a bitmap.
            val container =
                findViewById<RelativeLayout>(R.id.container)
            val bitmap = Bitmap.createBitmap(
                container.width,
                container.height,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            container.draw(canvas)

            // 2. Bring the screenshot in front of the WebView
            screenShotView.bringToFront()

            // 3. Place the screenshot at the correct position
            screenShotView.x = 0f
            screenShotView.y = 0f
            // Earlier transitions leave the screenshot translated or faded, so its position and
            // opacity are reset before reuse.
            screenShotView.alpha = 1f

            // 4. Put the bitmap in the screenshot view
            screenShotView.setImageBitmap(bitmap)
        }
    }

    override fun cancelHybridAnimation() {
        // A POP with zero duration and delay snaps the WebView back to its resting position at
        // once.
        this.hybridAnimation(HybridAnimationType.POP, 0L, 0L)
    }

    override fun hybridAnimation(
        withType: HybridAnimationType,
        duration: Long,
        delay: Long
    ) {
        runOnUiThread {
            when (withType) {
                HybridAnimationType.POP -> {
                    // animate() returns the same animator each time, so the delay and duration set
                    // here apply to the translation started two lines below.
                    screenShotView.animate().setStartDelay(delay).setDuration(duration)
                    // With a width of 1080, the WebView starts at x = -1080 and slides to 0 while
                    // the screenshot slides to +1080, which looks like a move back.
                    webView.x = (-webView.width).toFloat()
                    screenShotView.animate().translationX(webView.width.toFloat())
                    webView.animate().setStartDelay(delay).setDuration(duration)
                        .withEndAction { webView.bringToFront() }
                        .translationX(0f)
                }

                HybridAnimationType.PUSH -> {
                    screenShotView.animate().setStartDelay(delay).setDuration(duration)
                    // Mirror of POP: the WebView enters from the right at +width while the
                    // screenshot leaves to the left.
                    webView.x = webView.width.toFloat()
                    screenShotView.animate().translationX((-webView.width).toFloat())
                    webView.animate().setStartDelay(delay).setDuration(duration)
                        .withEndAction { webView.bringToFront() }
                        .translationX(0f)
                }

                HybridAnimationType.MODAL -> {
                    // The WebView starts one height below and transparent, then rises and fades in
                    // above the screenshot.
                    webView.y = webView.height.toFloat()
                    webView.alpha = 0f
                    webView.bringToFront()
                    webView.animate().setStartDelay(delay).setDuration(duration).translationY(0f)
                        .alpha(1f)
                }

                HybridAnimationType.DISMISS -> {
                    // The WebView is brought forward only when the screenshot has finished sliding
                    // down and fading out.
                    screenShotView.animate().setStartDelay(delay).setDuration(duration)
                        .withEndAction { webView.bringToFront() }
                        .translationY(webView.height.toFloat()).alpha(0f)
                }
            }
        }
    }

    override fun tokenChange(newToken: Token?) {
        // Null tokens are dropped. Each non-null token is passed to every observer of
        // tokenChangeObservable.
        newToken?.let { tokenChangeObservable.newToken(it) }
    }

    override fun updateReadingState(document: Document, isReading: Boolean) {
        this.jsInterface.updateReadingState(document, isReading)
    }

    /**
     * Before any lifecycle callback arrives, this activity stands in as the current one.
     */
    override val currentActivity: Activity
        get() = _currentActivity?: this

    /**
     * Created, started and resumed events update _currentActivity. All seven callbacks forward
     * only ReaderActivity events to reader.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        _currentActivity = activity
        if (activity is ReaderActivity) {
            reader.onActivityCreated(activity,savedInstanceState)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        _currentActivity = activity
        if (activity is ReaderActivity) {
            reader.onActivityStarted(activity)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        _currentActivity = activity
        if (activity is ReaderActivity) {
            reader.onActivityResumed(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity is ReaderActivity) {
            reader.onActivityPaused(activity)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (activity is ReaderActivity) {
            reader.onActivityStopped(activity)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        if (activity is ReaderActivity) {
            reader.onActivitySaveInstanceState(activity, outState)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity is ReaderActivity) {
            reader.onActivityDestroyed(activity)
        }
    }
}
