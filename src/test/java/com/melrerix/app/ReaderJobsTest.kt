/*
 * Each test starts from a fresh catalog with the stub server running, opens a document through the
 * hybrid activity's bridge or its reader, and then runs the ReaderActivity that the app asked the
 * system for as a Robolectric activity. The tests check three things: what the reader shows (the
 * page label and link buttons found in the view tree under reader_pdf), what HybridAppReader was
 * last told (read through reflection on its private fields), and which reading states reach the
 * page in the JavaScript collected by jsSentBy.
 */
package com.melrerix.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.elvavia.hybridwebapp.activity.HybridActivity
import com.elvavia.hybridwebapp.tools.HybridAppReader
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.ui.ReaderActivity
import com.melrerix.stubs.StubServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReaderJobsTest {

    @Before
    fun freshCatalog() {
        // The catalog and the documents' folder are process-wide: each test starts with its own.
        forgetCatalog()
        // The server is started for every test and stopped by stopServer, so no test inherits one
        // that an earlier test left running.
        StubServer.start()
    }

    @After
    fun stopServer() = StubServer.stop()

    /** The reader the app asked for, run as the system runs it. */
    private fun startedReader(): ActivityController<ReaderActivity> =
        Robolectric.buildActivity(ReaderActivity::class.java, nextReaderIntent()!!).setup()

    /** The next ReaderActivity the app started, past other activities (the permission request). */
    private fun nextReaderIntent(): Intent? = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        .firstOrNull { it.component?.className == ReaderActivity::class.java.name }

    /**
     * Button extends TextView, so without the filter an arrow or link button could be taken for
     * the page label; "first" follows the depth-first order of descendants.
     */
    private fun ReaderActivity.pageText(): String = descendants(findViewById(R.id.reader_pdf))
        .filterIsInstance<TextView>().first { it !is Button }.text.toString()

    /**
     * A missing button gives null, and the tests' !! then fails the test at that click.
     */
    private fun ReaderActivity.button(text: String): Button? = descendants(findViewById(R.id.reader_pdf))
        .filterIsInstance<Button>().firstOrNull { it.text == text }

    /**
     * Depth-first order: the view itself, then each child's whole subtree in child order; a view
     * that is not a group yields only itself.
     */
    private fun descendants(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { descendants(group.getChildAt(it)) } } ?: listOf())

    /** The JavaScript sent to the page by [block] (the last of those it ran itself) and by the main
     * looper's tasks after it. */
    private fun HybridActivity.jsSentBy(block: () -> Unit): List<String> {
        val sent = mutableListOf<String>()
        val looper = shadowOf(Looper.getMainLooper())
        block()
        // sentJs holds only the latest script, so the block's own earlier scripts are lost; this
        // one is taken before any queued task can replace it.
        sentJs?.let { sent.add(it) }
        while (!looper.isIdle) {
            looper.runOneTask()
            // The identity check skips a task that sent nothing new. A task that sends two scripts
            // keeps only its last.
            sentJs?.takeIf { sent.lastOrNull() !== it }?.let { sent.add(it) }
        }
        return sent
    }

    /** The state an updateDownloadState call gives the document, e.g. "1.5". */
    private fun String.readingState(): String? =
        Regex("updateDownloadState.*\"state\":([0-9.]+)").find(this)?.groupValues?.get(1)

    /** What HybridAppReader was last told: the pages on screen, or the article read. */
    private fun HybridActivity.readerField(name: String): Any? =
        HybridAppReader::class.java.getDeclaredField(name).apply { isAccessible = true }.get(reader)

    /**
     * Null until the reader has reported pages; the list holds one-based page numbers.
     */
    @Suppress("UNCHECKED_CAST")
    private fun lastPageSent(activity: HybridActivity) = activity.readerField("currentPages") as List<Int>?

    @Test
    fun readOpensTheArchiveReportsPagesFollowsLinksAndExits() {
        val (activity, _) = appWithDocument(issue)
        // The main action on a document that is already present reports state 1.5 before any
        // reader runs; setting up the reader then reports 2.
        assertTrue(activity.jsSentBy { activity.bridge.documentMainAction(issue) }.any { it.readingState() == "1.5" })
        lateinit var controller: ActivityController<ReaderActivity>
        assertTrue(activity.jsSentBy { controller = startedReader() }.any { it.readingState() == "2" })
        val reader = controller.get()
        assertEquals("MelreRix n°1001", reader.findViewById<Toolbar>(R.id.reader_toolbar).title)
        assertEquals("1 / 3", reader.pageText())
        // Opening at the first page reports [1]; each page move reports the new page alone, as [2]
        // below shows.
        assertEquals(listOf(1), lastPageSent(activity))

        reader.button(">")!!.performClick()
        assertEquals("2 / 3", reader.pageText())
        assertEquals(listOf(2), lastPageSent(activity))

        // Page 2 holds a launch:// link, which the app keeps from the reader.
        shadowOf(reader).clearNextStartedActivities()
        reader.button("launch://issue/1001")!!.performClick()
        assertNull(shadowOf(reader).nextStartedActivity)
        reader.button(">")!!.performClick()
        reader.button("http://127.0.0.1:8765/site/index.html")!!.performClick()
        // The http link on page 3 leaves the app as an ACTION_VIEW intent carrying the same URL.
        val view = shadowOf(reader).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("http://127.0.0.1:8765/site/index.html", view.dataString)

        reader.finish()
        controller.pause().stop().destroy()
        // Once the first reader has been destroyed, the same main action starts a new reader on
        // the same document.
        activity.bridge.documentMainAction(issue)
        startedReader().get().let { assertEquals("MelreRix n°1001", it.title) }
    }

    @Test
    fun readOpensAtAPageOrAnEntity() {
        val (activity, document) = appWithDocument(issue)
        activity.reader.read(document, pageNum = 3)
        var controller = startedReader()
        assertEquals("3 / 3", controller.get().pageText())
        assertEquals(listOf(3), lastPageSent(activity))
        controller.get().finish()
        controller.pause().stop().destroy()

        // The entity id opens the page where that article sits, page 2 here, and puts the reader
        // in article mode.
        activity.reader.read(document, entityId = "interview")
        controller = startedReader()
        val reader = controller.get()
        assertEquals("2 / 3", reader.pageText())
        assertEquals("interview", activity.readerField("currentArticle"))
        // In article mode the article is reported, not the pages: page 3 is still the interview.
        reader.button(">")!!.performClick()
        assertEquals("interview", activity.readerField("currentArticle"))
        reader.button("<")!!.performClick()
        // Two steps back from page 3 lead to page 1, whose article is "edito".
        reader.button("<")!!.performClick()
        assertEquals("1 / 3", reader.pageText())
        assertEquals("edito", activity.readerField("currentArticle"))
    }

    @Test
    fun aResumedReaderStaysOnThePageItMovedTo() {
        val (activity, document) = appWithDocument(issue)
        activity.reader.read(document, pageNum = 2)
        val controller = startedReader()
        val reader = controller.get()
        assertEquals("2 / 3", reader.pageText())
        reader.button(">")!!.performClick()
        // Pause and resume keep page 3, not the page 2 that the reader was started with.
        controller.pause().resume()
        assertEquals("3 / 3", reader.pageText())
    }

    @Test
    fun anArchiveThatWillNotOpenClosesTheReaderAndEndsTheSession() {
        val (activity, document) = appWithDocument(issue)
        // With its file overwritten by plain text, the archive cannot be opened, so the reader
        // finishes as soon as it is set up.
        File(document.filePath!!.toURI()).writeText("not an archive")
        activity.bridge.documentMainAction(issue)
        val controller = startedReader()
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
        activity.bridge.documentMainAction(issue)
        // The failed open does not block the next main action, which still starts a reader.
        assertNotNull(nextReaderIntent())
    }
}
