package com.elvavia.bonuskit

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import androidx.annotation.CallSuper
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.MainThread
import androidx.fragment.app.Fragment
import com.elvavia.adeliverycore.JNICore
import com.elvavia.adeliverycore.OpeningResult
import com.elvavia.bonuskit.delegate.BonusActivityDelegate
import com.elvavia.bonuskit.delegate.BonusDelegate
import com.elvavia.logger.Logger
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Logic shared between the activity and the delegate. Contains all of the remote&bonus logic.
 */
open class BonusController : BonusActivityDelegate {

    /* index of the first presented bonus */
    internal var currentPosition: Int = 0

    /* last position of the remote view before it was removed from its parent */
    private var remoteOldPosition: Point? = null

    protected lateinit var remoteView: RemoteView

    /**
     * remoteView is set only by initRemotes, which returns early when the delegate has no context,
     * so check this before touching remoteView.
     */
    protected fun isRemoteInitialized(): Boolean = this::remoteView.isInitialized

    internal var bonuses: MutableList<Map<String, Any>> = mutableListOf()

    private val closeCompletion = CloseAnimationCompletion()

    internal lateinit var bonusIntent: Intent

    inner class CloseAnimationCompletion : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation?) {}

        /**
         * Detaches itself so this completion runs once per close animation.
         */
        override fun onAnimationEnd(animation: Animation?) {
            animation?.apply {
                this.setAnimationListener(null)
            }
            // The close animation has ended, so the next addRemotes can open without waiting.
            animStartDelay = 0

            // Runs only after the scale-to-zero has played, so the remote disappears visibly
            // before it is detached.
            removeRemoteFromParent()
        }

        override fun onAnimationStart(animation: Animation?) {}
    }

    private var remoteCurrentScale = 0.0F
    var allBonuses = mutableListOf<Map<String, Any>>()

    /* currently started bonus activity */
    internal var bonusActivity: BonusActivity? = null

    /**
     * Registered in openBonusActivity and set to null in release, so it is unregistered before
     * being dropped.
     */
    private var listener: Application.ActivityLifecycleCallbacks? = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStarted(activity: Activity) {

            bonusActivity = activity as? BonusActivity

        }

        override fun onActivityDestroyed(activity: Activity) {

            // Everything is released only when the destroyed BonusActivity reports isClosed; other
            // destroys just drop the reference.
            if ((activity as? BonusActivity)?.isClosed == true)
                release()

            bonusActivity = null

        }

        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {

        }

        override fun onActivityStopped(activity: Activity) {}

        // Gives each new BonusActivity a weak reference back to this controller.
        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
            (activity as? BonusActivity)?.delegate = WeakReference(this@BonusController)
        }

        override fun onActivityResumed(activity: Activity) {
        }
    }

    /**
     * layout id for remote view
     */
    @LayoutRes
    internal var remoteLayoutId: Int = R.layout.remote_view

    private var archive: Long = 0

    var isClosable = true

    /**
     * weakReference to a delegate
     * used to communicate between bonuskit and client code
     */
    var delegate: WeakReference<BonusDelegate?>? = null

    /* uri of the dly archive holding the bonus files */
    private var archiveUrl: Uri? = null

    fun initBonuses(list: ArrayList<Map<String, Any>>, archiveUri: Uri, startAt: Int = 0) {
        this.currentPosition = startAt
        this.archiveUrl = archiveUri

        // Without a delegate, bonusIntent stays uninitialized and openBonusActivity does nothing.
        delegate?.get()?.let {
            bonusIntent = Intent(it.context(), BonusActivity::class.java)
        }
        parse(list)
        initRemotes()
    }

    @CallSuper
    @MainThread
    open fun release() {
        coroutine?.cancel()

        if (isRemoteInitialized()) remoteView.btn?.setOnClickListener(null)
        // if it's not already removed
        removeRemoteFromParent()

        // Must run before listener is set to null, or the callbacks could not be unregistered.
        delegate?.get()?.let {
            (it.context().applicationContext as Application).unregisterActivityLifecycleCallbacks(listener)
        }

        bonuses.clear()
        listener = null
        bonusActivity = null
        anim?.cancel()
        anim?.setAnimationListener(null)
        anim = null

        // 0 and -1 both mean no open archive; only a positive handle is closed.
        if (archive > 0) {
            JNICore.closeArchive(archive)
        }
        archive = 0

        // clear temporary files stored in cache directory for faster reopening
        clearTmpDirectory()

        Logger.closeBonusKit()

        // Calls exit before the reference is cleared, so the delegate still receives it.
        delegate?.get()?.exit(this)
        delegate?.clear()
        delegate = null

    }

    /**
     * inflate the remote view
     */
    open fun initRemotes() {

        val context = delegate?.get()?.context() ?: return

        remoteView = LayoutInflater.from(context).inflate(remoteLayoutId, null) as RemoteView

        remoteView.run {
            this.tag = "remoteView"
        }

    }

    internal open fun parse(bonuses: ArrayList<Map<String, Any>>) {
        // Both names point at the same list; filter later gives bonuses its own copy, and
        // allBonuses keeps the full set.
        this.bonuses = bonuses
        this.allBonuses = bonuses
    }

    /* holds current animation used by the remote */
    private var anim: ScaleAnimation? = null

    /* holds current remote's animation job */
    private var jobAnimOpen: Job? = null
    private var jobAnimClose: Job? = null

    /* delay used to start animation */
    private var animStartDelay: Long = 0L

    /**
     * animate the view
     * @param startScale
     * @param endScale
     * @return a ScaleAnimation
     */
    private fun scaleView(startScale: Float = remoteCurrentScale, endScale: Float): ScaleAnimation {
        // Scales around the view's centre; fillAfter keeps the end scale, so a scale of 0 stays
        // hidden until removal.
        val scaleAnimation = ScaleAnimation(
            startScale,
            endScale,
            startScale,
            endScale,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        scaleAnimation.fillAfter = true
        scaleAnimation.duration = 500
        return scaleAnimation
    }

    private var coroutine: Job? = null

    /**
     * show the remote view, avoid conflict between animation and display/hide
     */
     fun addRemotes() {

        val theDelegate = delegate?.get() ?: return

        // With no bonuses the remote is never shown.
        if (bonuses.isEmpty()) return

        if (!isRemoteInitialized()) initRemotes()

        jobAnimOpen?.cancel()
        // Waits animStartDelay (600 ms right after a close, otherwise 0) so the opening does not
        // overlap the 500 ms close animation.
        jobAnimOpen = GlobalScope.launch(Dispatchers.Main) {
            delay(animStartDelay)
            // A missing type falls back to "openlink", which is uppercased to "OPENLINK".
            val type = bonuses.first().get("type") ?: "openlink"
            remoteView.apply {
                loadImage((type as String).uppercase())
                defineRemoteAction()
                theDelegate.addRemoteToView(remoteView)
                container?.clearAnimation()
                // Detaches the close listener so a cut-off close animation cannot remove the
                // remote that is now being shown.
                anim?.setAnimationListener(null)

                anim = scaleView(endScale = 1f)
                // Restores the position saved at removal, once, then forgets it.
                remoteOldPosition?.let {
                    x = it.x.toFloat()
                    y = it.y.toFloat()
                    remoteOldPosition = null
                }

                container?.startAnimation(anim)
                remoteCurrentScale = 1f
            }
        }

    }

    /**
     * initialise remote action
     */
    open fun defineRemoteAction() {
        remoteView.btn?.setOnClickListener(null)
        remoteView.btn?.setOnClickListener {
            openBonusActivity()
        }
    }

    open fun openBonusActivity() {
        if (!this::bonusIntent.isInitialized) return
        val intent = bonusIntent
        delegate?.get()?.context()?.let {
            // A negative position is clamped to the first bonus.
            if (currentPosition < 0) currentPosition = 0
            // Unregistered first, so opening the list again does not register it twice.
            (it.applicationContext as Application).unregisterActivityLifecycleCallbacks(listener)
            (it.applicationContext as Application).registerActivityLifecycleCallbacks(listener)
            intent.putExtra("indexStart", currentPosition)
            // close is enable if we can close remote
            intent.putExtra("closeIsEnable",isClosable)
            // NEW_TASK allows starting from a non-activity context; SINGLE_TOP reuses a
            // BonusActivity already on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            it.startActivity(intent)
        }
    }

    /**
     * hide the remote view with an animation, then remove it from its parent
     */
    open fun removeRemotes() {
        if(!isRemoteInitialized()) return
        jobAnimClose?.cancel()
        jobAnimOpen?.cancel()
        remoteView.container?.clearAnimation()
        anim?.setAnimationListener(null)

        // Main.immediate runs at once on the main thread, so animStartDelay is already 600 when a
        // following addRemotes reads it.
        jobAnimClose = GlobalScope.launch(Dispatchers.Main.immediate) {
            // delay the next opening until the closing animation is done
            animStartDelay = 600L
            anim = scaleView(endScale = 0f)
            anim?.setAnimationListener(closeCompletion)
            remoteView.container?.startAnimation(anim)
            remoteCurrentScale = 0f
        }
    }


    /**
     * @param entityId entityId of the bonus that will be presented
     */
    fun setCurrentPosition(entityId: String) {
        val index: Int = bonuses.indexOfFirst {
            it["entityId"] as? String == entityId
        }

        // An unknown entityId falls back to the first bonus.
        currentPosition = if (index != -1) index else 0
    }

    /**
     * @param page pdf page of the bonus that will be presented
     */
    fun setCurrentPosition( page:Int) {
        val index: Int = bonuses.indexOfFirst {
            (it["pdfPages"] as? MutableList<Any>)?.contains(page) ?: false
        }
        currentPosition = if(index != -1) index else 0
    }

    /**
     * change the remote drawable resource
     * @param resId new drawable
     */
    fun changeRemoteDrawable(@DrawableRes resId: Int) {
        remoteView.setImageResource(resId)
    }

    /**
     * open dlyArchive file, check if we can open it
     */
    private fun openArchive() {
        synchronized(this) {

            val archiveUrl = archiveUrl
            // stop if the archive has no content to be read
            if (archiveUrl != null) {
                val archivePath = archiveUrl.path
                if (archivePath != null) {
                    archive = JNICore.openArchive(
                        archivePath,
                        JNICore.DlyArchiveOpenType.MINIMAL
                    )
                    val fileData = JNICore.getFile(archive, "xmlcontentv3.dat")
                    if (fileData == null || fileData.isEmpty()) return
                }
            }

            // A failed opening asks the delegate to exit.
            if (JNICore.openResult(archive) != OpeningResult.valueOf("DOCOPEN_OK").value) {
                delegate?.get()?.exit(this)
            }
        }
    }

    /**
     * retrieve a file in dlyFile and return his uri
     * @param filePath
     * @param fileName
     * @return a uri from cached file, null if not found
     */
    internal fun getFileFromArchive(filePath: String, fileName: String): Uri? {

        val dlyName = archiveUrl?.lastPathSegment ?: return null

        val context = delegate?.get()?.context()

        val folder = context?.cacheDir
        // return existing stored file if present
        val files = folder?.listFiles(GetFileFromArchiveFilter(dlyName,fileName))
        if (!files.isNullOrEmpty()) {
            files[0].deleteOnExit()
            return Uri.fromFile(files[0])
        }

        // The archive is opened for each cache miss and closed again below, leaving the handle at
        // -1.
        openArchive()

        // if file doesnt exists in cache directory, create it
        val tmpFile = File.createTempFile(
            "tmp-bonus-$dlyName-$fileName",
            ""
        )
        tmpFile.deleteOnExit()
        val stream =
            JNICore.getZipSubFile(archive, "xmlcontentv3.dat")
        JNICore.zipSubFileOpen(stream)
        val imageIndex = JNICore.zipSubFileGetFileIndex(stream, "$filePath/$fileName")
        var data: ByteArray? = null

        (if (imageIndex > -1) imageIndex else null)?.let {
            data = JNICore.zipSubFileReadFile(
                stream,
                it
            )
        }

        if (data == null) {
            // The stream and archive are closed on failure as well as on success.
            JNICore.subFileClose(stream)
            if (this.archive > 0) {
                JNICore.closeArchive(this.archive)
            }
            this.archive = -1
            return null
        }

        // write data in temporary file
        tmpFile.writeBytes(data!!)
        JNICore.subFileClose(stream)
        if (this.archive > 0) {
            JNICore.closeArchive(archive)
        }
        this.archive = -1
        return Uri.fromFile(tmpFile)
    }

    fun filter(predicate: (Map<String, Any>) -> Boolean) {
        // Always filters the full list, so filters replace each other instead of stacking; e.g. 10
        // bonuses filtered to 3, then filtered again, starts from all 10.
        this.bonuses = this.allBonuses.filter(predicate).toMutableList()
    }

    /**
     * clear temporary files stored in cache directory for faster reopening
     * rename file and then delete it
     */
    private fun clearTmpDirectory() {
        val context = delegate?.get()?.context()
        val folder = context?.cacheDir
        val files = folder?.listFiles(ClearTmpDirectoryFilter())
        files?.forEach {
            var newFile = File("${it.absolutePath}_")
            it.renameTo(newFile)
            newFile.delete()
        }
    }

    override fun data(): List<Map<String, Any>> {
        return bonuses
    }

    override fun clickAt(index: Int) {
        currentPosition = index

        // index must be within bonuses; out of range throws.
        delegate?.get()?.clickAt(bonuses[index])
    }

    override fun bonus(index: Int): Map<String, Any> {
        return bonuses[index]
    }

    override fun bonusPreview(index: Int): Fragment {
        return Fragment()
    }

    /**
     * save the remote position and remove the remote from its parent
     */
    private fun removeRemoteFromParent() {
        if(!isRemoteInitialized())return
        // The position is saved even when the view has no parent, so addRemotes can restore it.
        remoteOldPosition = Point(remoteView.x.toInt(), remoteView.y.toInt())

        if (remoteView.parent !is ViewGroup)
            return
        // remove remote from his parent
        (remoteView.parent as ViewGroup).removeView(remoteView)
        remoteView.requestLayout()
    }

   fun close(){
      bonusActivity?.finish()
  }

}
