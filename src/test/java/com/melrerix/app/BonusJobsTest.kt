/*
 * Robolectric tests of the bonus kit inside the app: the reader's remote, the bonus list activity,
 * audio playback through the SoundController media service and link bonuses. Robolectric has no
 * media session service, so MediaSessionHost stands in for it with dynamic proxies: controller
 * commands go to the session's callback, and the session's metadata and state go back to
 * registered controllers. host() installs that fake and binds SoundController before each test,
 * and tearDown clears the process-wide browser and controller. Helpers open issue 1001 in the
 * reader, open the list from the remote, tap rows with real touch events and advance the main
 * looper with after(), which plays animations, delays and whole clips on a virtual clock. Playback
 * is checked through controllerCompat's state and the service's MediaPlayer.
 */
package com.melrerix.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Binder
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.support.v4.media.session.PlaybackStateCompat
import android.media.AudioManager
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.media.MediaBrowserServiceCompat
import androidx.recyclerview.widget.RecyclerView
import com.elvavia.bonuskit.BonusActivity
import com.elvavia.bonuskit.BonusController
import com.elvavia.bonuskit.R
import com.elvavia.bonuskit.RemoteView
import com.elvavia.bonuskit.audio.SoundController
import com.elvavia.bonuskit.audio.browserCompat
import com.elvavia.bonuskit.audio.controllerCompat
import com.elvavia.bonuskit.link.OpenLinkController
import com.elvavia.bonuskit.link.UIOpenLinkFragment
import com.elvavia.datamanager.DLYDocument
import com.elvavia.hybridwebapp.activity.HybridActivity
import com.elvavia.hybridwebapp.tools.BonusListBehaviour
import com.elvavia.hybridwebapp.tools.BonusSetting
import com.elvavia.pdfreader.ui.ReaderActivity
import com.melrerix.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.time.Duration

/** Lets MediaController talk to its session through the host below instead of Robolectric's canned one. */
@Implements(MediaController::class)
class PassThroughMediaController

/**
 * The host's media session service, which Robolectric leaves out: a controller's commands reach
 * the session's callback, and the session's metadata and state reach its controllers.
 */
private class MediaSessionHost : InvocationHandler {
    /**
     * The session's callback, taken from createSession's second argument; commands and media
     * buttons reach it only once a session has been created.
     */
    private var callback: Any? = null
    /**
     * The last metadata and playback state the session set, handed to any controller that asks for
     * them.
     */
    private var metadata: Any? = null
    private var state: Any? = null
    /**
     * Controller callbacks added by registerCallback; each is told of every metadata and state
     * change.
     */
    private val listeners = mutableListOf<Any>()
    /**
     * Both proxies share this handler, so asBinder gives the same Binder whichever proxy is asked.
     */
    private val binder = Binder()
    /**
     * The controller proxy is the one the else branch compares against to decide whether a call is
     * forwarded to the callback.
     */
    private val controller = proxy("ISessionController", this)
    private val session = proxy("ISession", this)

    /**
     * Loads the hidden android.media.session interface by name and implements it with a dynamic
     * proxy; Class.forName throws ClassNotFoundException if the framework lacks it.
     */
    private fun proxy(name: String, handler: InvocationHandler): Any =
        Class.forName("android.media.session.$name").let { Proxy.newProxyInstance(it.classLoader, arrayOf(it), handler) }

    /**
     * Must run before a session is created, since only sessions made through the replaced mService
     * are served by this host.
     */
    fun install(context: Context) {
        val manager = context.getSystemService(MediaSessionManager::class.java)
        val system = ReflectionHelpers.getField<Any>(manager, "mService")
        // createSession returns the shared session proxy and keeps its second argument as
        // callback; every other call goes to the original service, a null argument array becoming
        // an empty one.
        ReflectionHelpers.setField(manager, "mService", proxy("ISessionManager") { _, m, a ->
            if (m.name == "createSession") session.also { callback = a[1] } else m.invoke(system, *(a ?: arrayOf()))
        })
    }

    /**
     * Iterates a copy of the list so a listener that unregisters while being told does not break
     * the loop; the method is found by name and exact parameter type on each listener's class.
     */
    private fun tell(name: String, type: Class<*>, value: Any?) =
        listeners.toList().forEach { it.javaClass.getMethod(name, type).apply { isAccessible = true }.invoke(it, value) }

    /**
     * Serves both proxies; for a controller command without its own case, a call (p, x) with two
     * arguments is matched to the callback's on-method of four parameters and called as (p, pid,
     * uid, x), and a command with no such method is dropped.
     */
    override fun invoke(proxy: Any, m: Method, a: Array<Any?>?): Any? {
        // A call with no arguments arrives with a null array; the empty one keeps the cases below
        // uniform.
        val args = a ?: arrayOf()
        when (m.name) {
            "asBinder" -> return binder
            "getController" -> return controller
            "getPackageName" -> return RuntimeEnvironment.getApplication().packageName
            "getTag" -> return "bonus"
            "getMetadata" -> return metadata
            "getPlaybackState" -> return state
            "registerCallback" -> listeners.add(args[1]!!)
            "unregisterCallback" -> listeners.remove(args[0])
            "setMetadata" -> { metadata = args[0]; tell("onMetadataChanged", MediaMetadata::class.java, metadata) }
            "setPlaybackState" -> { state = args[0]; tell("onPlaybackStateChanged", PlaybackState::class.java, state) }
            // A media button reaches the session as onMediaButton(packageName, pid, uid, intent, sequence, receiver).
            "sendMediaButton" -> callback?.let { cb -> cb.javaClass.methods.first { it.name == "onMediaButton" && it.parameterCount == 6 }
                .invoke(cb, args[0], Process.myPid(), Process.myUid(), Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, args[1] as KeyEvent), 0, null) }
            // A command such as play(packageName, ...) reaches the session as onPlay(packageName, pid, uid, ...).
            else -> if (proxy === controller) callback?.let { cb ->
                cb.javaClass.methods.firstOrNull { it.name == "on" + m.name.replaceFirstChar(Char::uppercase) && it.parameterCount == args.size + 2 }
                    ?.invoke(cb, args[0], Process.myPid(), Process.myUid(), *args.copyOfRange(1, args.size))
            }
        }
        // Every call that falls through gets false, 0 or 0L for a primitive return type and null
        // otherwise, because a proxy returning null for a primitive throws.
        return when (m.returnType) { java.lang.Boolean.TYPE -> false; java.lang.Integer.TYPE -> 0; java.lang.Long.TYPE -> 0L; else -> null }
    }
}

/**
 * The shadow lets MediaController reach the fake session, so controllerCompat reports what
 * SoundController's session actually set.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PassThroughMediaController::class])
class BonusJobsTest {
    /**
     * Built in host() and destroyed in tearDown; sound is the service instance it holds.
     */
    private lateinit var service: ServiceController<SoundController>
    private val sound get() = service.get()

    /** The host's part: the media session service, SoundController's binder and the bonus files' media info. */
    @Before
    fun host() {
        // The catalog lives for the whole process, so it is cleared before each test.
        forgetCatalog()
        val app = RuntimeEnvironment.getApplication()
        // Installed before the service is created, so sessions made from here on come from this
        // host.
        MediaSessionHost().install(app)
        service = Robolectric.buildService(SoundController::class.java).create()
        // Any bind to SoundController now gets the binder the service returns for the
        // MediaBrowserServiceCompat interface, which is how the bonus kit's browser connects.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, SoundController::class.java), sound.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        // Every media file reports a length of 20 000 ms, the length the continuous-mode test
        // waits out with after(20_000).
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(20_000, 0) }
    }

    @After
    fun tearDown() {
        StubServer.stop()
        service.destroy()
        // The bonus kit's media browser is process-wide too.
        browserCompat = null
        // Cleared with the browser so the state getter of the next test never reads this test's
        // controller.
        controllerCompat = null
    }

    /** The activity the app asked for last, run as the system runs it. */
    private fun <T : android.app.Activity> started(type: Class<T>): ActivityController<T> {
        // nextStartedActivity removes the intent from the shadow's queue, so each call sees the
        // following start, and the class check fails the test if the app started another activity
        // first.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(type.name, intent.component?.className)
        // setup() runs create, start, post-create, resume and visible, the order a device uses.
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** Issue 1001 opened in the reader, with its bonuses handed to the app and the remote shown. */
    private fun reading(setting: BonusSetting? = null, entityId: String? = null): Triple<HybridActivity, ReaderActivity, DLYDocument> {
        val (activity, document) = appWithDocument(issue)
        // Applied before the reader opens so the remote and the list use it from the first page.
        setting?.let { activity.bonus.setting = it }
        // Without an entity id the bridge's main action opens the issue; with one the reader is
        // asked for that entity directly.
        if (entityId == null) activity.bridge.documentMainAction(issue) else activity.reader.read(document, entityId = entityId)
        val reader = started(ReaderActivity::class.java).get()
        reader.awaitRemote()
        return Triple(activity, reader, document)
    }

    /**
     * Found by tag under the host layout's root; null when no remote is attached.
     */
    private fun ReaderActivity.remote(): RemoteView? =
        findViewById<ViewGroup>(com.elvavia.hybridwebapp.R.id.root).findViewWithTag("remoteView")

    /** Waits for the remote, which opens after the bonuses are loaded off the main thread and after any closing animation. */
    private fun ReaderActivity.awaitRemote() = assertTrue(waitFor { after(100); remote()?.parent != null })

    /**
     * The page controls are the buttons labelled "<" and ">" inside reader_pdf; first throws if
     * none matches.
     */
    private fun ReaderActivity.pageButton(text: String): Button =
        descendants(findViewById(com.elvavia.pdfreader.R.id.reader_pdf)).filterIsInstance<Button>().first { it.text == text }

    /**
     * The first TextView in reader_pdf that is not a button, the page counter read as "2 / 3".
     */
    private fun ReaderActivity.pageText(): String = descendants(findViewById(com.elvavia.pdfreader.R.id.reader_pdf))
        .filterIsInstance<TextView>().first { it !is Button }.text.toString()

    /**
     * Depth first: the view itself, then each child's subtree in child order.
     */
    private fun descendants(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { descendants(group.getChildAt(it)) } } ?: listOf())

    /**
     * Advances the main looper's clock by ms and runs everything due by then, so delays and
     * animations finish without real waiting.
     */
    private fun after(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The list the remote opens. */
    private fun openList(reader: ReaderActivity): BonusActivity {
        // The remote's audio button makes the app start BonusActivity; the 300 ms let the list lay
        // out its rows.
        reader.remote()!!.findViewById<Button>(R.id.btn_remote_audio).performClick()
        return started(BonusActivity::class.java).get().also { after(300) }
    }

    /**
     * Only the rows the RecyclerView has laid out as children.
     */
    private fun BonusActivity.rows(): List<View> = findViewById<RecyclerView>(R.id.recyclerview).let { rv -> List(rv.childCount) { rv.getChildAt(it) } }

    private fun View.text(id: Int) = findViewById<TextView>(id)

    /** A finger's tap on a row of the list. */
    private fun BonusActivity.tapRow(index: Int) {
        // A down and an up at the row's centre, 50 ms apart, go through the RecyclerView's own
        // touch handling, unlike calling onItemViewClick.
        val rv = findViewById<RecyclerView>(R.id.recyclerview)
        val row = rv.getChildAt(index)
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        val time = SystemClock.uptimeMillis()
        rv.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        rv.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /**
     * Null until a browser connection has given the bonus kit a controller.
     */
    private val state get() = controllerCompat?.playbackState?.state

    private fun BonusActivity.title() = findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.toolbar_title).text

    @Test
    fun theRemoteFollowsThePagesAndOpensTheListAtTheBonusOfThePage() {
        val (activity, reader, _) = reading()
        // The bonuses are on pages 1 and 2, so after one ">" the page still has a bonus and the
        // remote stays.
        reader.pageButton(">").performClick()
        after(1_000)
        assertNotNull(reader.remote()?.parent)
        val remote = reader.remote()!!

        // No bonus on the page: the remote leaves once its closing animation has played.
        activity.reader.changePage(listOf(4), false)
        after(1_000)
        assertNull(remote.parent)

        activity.bonus.setting = BonusSetting(BonusListBehaviour.fullStayHere, BonusListBehaviour.fullStayHere)
        // Back and forth lands on page 2 again, so the remote returns and the list opens at index
        // 1, "The interview".
        reader.pageButton("<").performClick()
        reader.pageButton(">").performClick()
        after(1_000)
        assertTrue(remote.isShown)
        val list = openList(reader)
        assertEquals(1, list.intent.getIntExtra("indexStart", -1))
        assertEquals("The interview", list.title())
        val rows = list.rows()
        assertEquals(listOf("Edito read aloud", "The interview"), rows.map { it.text(R.id.title).text.toString() })
        assertEquals(listOf("p. 1", "p. 2"), rows.map { it.text(R.id.pages).text.toString() })
        assertEquals("Audio", rows[0].text(R.id.category).text.toString())
        assertEquals(View.INVISIBLE, rows[1].text(R.id.category).visibility)

        // The reader's list cannot be closed from its menu; home closes it.
        assertFalse(list.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.close).isVisible)
        shadowOf(list).clickMenuItem(android.R.id.home)
        assertTrue(list.isFinishing)

        // Opened a second time, then the reader closes: the released controller follows no activity any more.
        openList(reader)
        // mActivityLifecycleCallbacks is the Application's private list; a callback whose class is
        // nested in BonusController would mean a controller still following activities.
        activity.reader.exitReader()
        val callbacks = ReflectionHelpers.getField<List<Any>>(RuntimeEnvironment.getApplication(), "mActivityLifecycleCallbacks")
        assertTrue(callbacks.none { it.javaClass.enclosingClass == BonusController::class.java })
    }

    @Test
    fun aTappedBonusPlaysPausesSeeksAndGoesOnToTheNext() {
        // fullGoTo in both slots, so a tapped row also moves the reader.
        val (_, reader, _) = reading(BonusSetting(BonusListBehaviour.fullGoTo, BonusListBehaviour.fullGoTo))
        val list = openList(reader)

        // fullGoTo: the reader moves to the bonus's page, and its file plays.
        list.tapRow(1)
        after(300)
        // Row 1 is "The interview" on p. 2 of the three-page issue.
        assertEquals("2 / 3", reader.pageText())
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state)
        assertTrue(sound.mediaPlayer!!.isPlaying)
        // A dialog or the notification shade takes the focus and gives it back: the tapped bonus stays shown.
        list.onWindowFocusChanged(true)
        after(300)
        assertEquals("The interview", list.title())

        // The same button pauses while playing and resumes while paused.
        list.findViewById<Button>(R.id.play).performClick()
        after(100)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state)
        assertFalse(sound.mediaPlayer!!.isPlaying)
        // The seek bar counts seconds: progress 12 becomes a position of 12 000 ms.
        shadowOf(list.findViewById<SeekBar>(R.id.seek)).onSeekBarChangeListener.onProgressChanged(list.findViewById(R.id.seek), 12, true)
        after(100)
        assertEquals(12_000, sound.mediaPlayer!!.currentPosition)
        list.findViewById<Button>(R.id.play).performClick()
        after(100)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state)
        // The notification's rewind and fast-forward buttons move the playback by ten seconds.
        val actions = shadowOf(sound).lastForegroundNotification.actions
        // From about 12 s, ten seconds back is about 2 s, below 5 000 ms.
        actions.first { it.title == "Rewind" }.actionIntent.send()
        after(100)
        assertTrue(sound.mediaPlayer!!.currentPosition < 5_000)
        // From about 2 s, ten seconds forward is about 12 s, above 10 000 ms.
        actions.first { it.title == "FAST" }.actionIntent.send()
        after(100)
        assertTrue(sound.mediaPlayer!!.currentPosition > 10_000)

        // In continuous mode the end of the first bonus starts the next one.
        list.tapRow(0)
        after(300)
        assertEquals("1 / 3", reader.pageText())
        // 20 000 ms is each file's length set in host(), so the first bonus ends; the extra 1 500
        // ms let the next one start.
        after(20_000)
        after(1_500)
        assertEquals(1, list.intent.getIntExtra("indexStart", -1))
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state)
        assertTrue(sound.mediaPlayer!!.isPlaying)
    }

    @Test
    fun anotherAppsAudioFocusDucksThePlaybackAndALossPausesItUntilPlayIsPressed() {
        val (_, reader, _) = reading()
        val list = openList(reader)
        list.tapRow(0)
        after(300)
        // The last focus request is the one made when row 0 started playing.
        val focus = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        // Ducking lowers the volume to 0.3; regaining focus puts it back to 1.
        assertEquals(0.3f, shadowOf(sound.mediaPlayer).leftVolume)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(1f, shadowOf(sound.mediaPlayer).leftVolume)

        // A lasting loss pauses instead of ducking, and playback only resumes from the play
        // button.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        after(100)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state)
        list.findViewById<Button>(R.id.play).performClick()
        after(100)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state)
        assertTrue(sound.mediaPlayer!!.isPlaying)
    }

    @Test
    fun aClipShorterThanASecondPlays() {
        // 900 ms replaces host()'s 20 000 ms for this test only, since host() sets the provider
        // again before each test.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(900, 0) }
        val (_, reader, _) = reading()
        openList(reader).tapRow(0)
        after(300)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state)
    }

    @Test
    fun aSecondTapBeforeTheFirstConnectsPlaysTheSecondBonusAlone() {
        val (_, reader, _) = reading(BonusSetting(BonusListBehaviour.fullStayHere, BonusListBehaviour.fullStayHere))
        val list = openList(reader)
        // Both clicks come before after() lets the first connection finish; the second bonus must
        // be the one playing and a single service connection must be bound.
        list.onItemViewClick(0)
        list.onItemViewClick(1)
        after(300)
        assertEquals("The interview", controllerCompat?.metadata?.description?.title)
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).boundServiceConnections.size)
    }

    @Test
    fun inArticlesTheListOpensAtTheArticlesBonusAndAClickGoesToItsEntity() {
        // Opened at the "interview" entity instead of a page.
        val (_, reader, _) = reading(BonusSetting(BonusListBehaviour.fullGoTo, BonusListBehaviour.fullGoTo), entityId = "interview")
        val list = openList(reader)
        assertEquals(1, list.intent.getIntExtra("indexStart", -1))
        // The list starts at the article's bonus but still lists both bonuses.
        assertEquals(2, list.rows().size)

        // With fullGoTo, row 0 moves the reader to its page 1, shown as "1 / 3".
        list.tapRow(0)
        after(300)
        assertEquals("1 / 3", reader.pageText())
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state)
    }

    @Test
    fun afterAnIssueWithoutBonusesTheNextIssuesListOpensAndPlays() {
        // Issue 1002's archive holds no bonus content.
        val plain = issue.replace("1001", "1002")
        val (activity, _) = appWithDocument(plain)
        activity.bridge.documentMainAction(plain)
        // The first reader is finished and taken through pause, stop and destroy before the second
        // issue opens.
        started(ReaderActivity::class.java).apply { get().finish(); pause().stop().destroy() }

        // Issue 1001 is downloaded now, after the plain issue's reader is gone.
        activity.download(issue)
        activity.bridge.documentMainAction(issue)
        val reader = started(ReaderActivity::class.java).get()
        reader.awaitRemote()
        val list = openList(reader)
        list.tapRow(0)
        after(300)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state)
    }

    @Test
    fun aReopenedIssueListsTheBonusesOfItsPage() {
        val (activity, document) = appWithDocument(issue)
        // The same issue opened twice at page 2 lists only that page's bonus each time.
        repeat(2) {
            activity.reader.read(document, pageNum = 2)
            val reader = started(ReaderActivity::class.java)
            reader.get().awaitRemote()
            assertEquals(listOf("The interview"), openList(reader.get()).rows().map { it.text(R.id.title).text.toString() })
            reader.get().finish()
            reader.pause().stop().destroy()
        }
    }

    @Test
    fun aBonusFileTheArchiveLacksEndsTheBonusSession() {
        val (activity, reader, document) = reading()
        // The keys an audio bonus carries in this file's data; src names a file the archive does
        // not contain.
        val lost = mapOf<String, Any>("type" to "playaudio", "title" to "Lost", "path" to "audio", "src" to "lost.wav", "pdfPages" to arrayListOf(1))
        activity.bonus.open(arrayListOf(lost), document, null)
        reader.awaitRemote()
        val remote = reader.remote()!!
        remote.findViewById<Button>(R.id.btn_remote_audio).performClick()
        // One second covers the remote's closing animation before it leaves its parent.
        after(1_000)
        assertNull(remote.parent)
    }

    @Test
    fun aBonusFileRemovedBeforeItPlaysStopsThePlayback() {
        val (_, reader, _) = reading()
        val list = openList(reader)
        list.tapRow(0)
        // The bonus file is removed from the temporary folder (the app's cache on a device) while the player connects.
        File(System.getProperty("java.io.tmpdir")).listFiles { file -> file.name.startsWith("tmp-bonus-") }!!.forEach { it.delete() }
        after(300)
        // A null player means playback was stopped and its player released.
        assertNull(sound.mediaPlayer)
    }

    @Test
    fun linkBonusesAreListedPreviewedAndShownFullScreen() {
        // No reader here: the link controller works from the hybrid activity alone.
        val activity = launch().get()
        val bonuses = arrayListOf<Map<String, Any>>(
            mapOf("type" to "playaudio", "title" to "Edito read aloud", "path" to "audio", "src" to "track1.wav", "pdfPages" to arrayListOf(1)),
            mapOf("type" to "openlink", "title" to "The publisher's site", "src" to "http://127.0.0.1:8765/site/index.html", "pdfPages" to arrayListOf(3)))
        val links = OpenLinkController()
        // Held weakly, so the activity's bonus object must outlive the controller's use of it.
        links.delegate = WeakReference(activity.bonus)
        links.initBonuses(bonuses, Uri.parse("file:///none.dly"))
        // Only the openlink bonus is kept; the audio one is filtered out.
        assertEquals(listOf("The publisher's site"), links.data().map { it["title"] })

        links.openBonusActivity()
        val list = started(BonusActivity::class.java).get()
        after(300)
        assertEquals(1, list.rows().size)
        val web = list.findViewById<WebView>(R.id.webview)
        // The single row's page is previewed in the list's WebView.
        assertEquals("http://127.0.0.1:8765/site/index.html", shadowOf(web).lastLoadedUrl)

        val guide = list.findViewById<Guideline>(R.id.guideline1)
        val percent = { (guide.layoutParams as ConstraintLayout.LayoutParams).guidePercent }
        // The toggle animates guideline1 from 0.7 to 1.0 and back; 1 100 ms lets each animation
        // finish.
        assertEquals(0.7f, percent(), 0.001f)
        list.findViewById<Button>(R.id.toggle).performClick()
        after(1_100)
        assertEquals(1.0f, percent(), 0.001f)
        list.findViewById<Button>(R.id.toggle).performClick()
        after(1_100)
        assertEquals(0.7f, percent(), 0.001f)

        // A preview built without a delegate loads its page too.
        list.supportFragmentManager.beginTransaction().replace(R.id.preview_container, UIOpenLinkFragment.newInstance("http://127.0.0.1:8765/site/")).commitNow()
        assertEquals("http://127.0.0.1:8765/site/", shadowOf(list.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }
}
