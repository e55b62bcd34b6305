package com.elvavia.hybridwebapp.tools

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.RelativeLayout
import com.elvavia.bonuskit.BonusController
import com.elvavia.bonuskit.audio.AudioBonusController
import com.elvavia.bonuskit.delegate.BonusDelegate
import com.elvavia.datamanager.DLYDocument
import com.elvavia.hybridwebapp.R
import com.elvavia.hybridwebapp.extend.bitmapCover
import com.elvavia.hybridwebapp.webkit.HybridNativeInterface
import java.lang.ref.WeakReference
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/**
 * Links the audio bonus module to the reader: filters bonuses by current page or entity and turns
 * bonus clicks into reader navigation.
 */
open class HybridAppBonus(private var nativeInterface: HybridNativeInterface) : BonusDelegate {

    protected var _bonusController: AudioBonusController? = null

    /**
     * Stays undefine until changePage or changeArticle runs. clickAt uses it to decide which
     * setting applies.
     */
    private var currentReaderMode: DisplayMode = DisplayMode.undefine
    open var setting = BonusSetting(
        BonusListBehaviour.delta,
        BonusListBehaviour.delta
    )

    /**
     * Permet d'obtenir l'instance du module [AudioBonusController] et de la créée si besoin.
     * @return [AudioBonusController]
     */
    open val bonusController: AudioBonusController
        get() = _bonusController ?: AudioBonusController().also {
            // Created on first access and cached until exit() or open() clears it; the next
            // access then builds a new controller.
            this._bonusController = it
        }


    /**
     * Cette méthode est à appeler juste après l'ouverture d'un nouveau document par l'application, elle met en place le module [_bonusController].
     * @param bonuses liste des bonus
     * @param document document à définir
     * @param timeIntervalClosure callback transmis au module [AudioBonusController]
     * @param displayBonusList ouverture des bonus dans la page (false)
     */
    open fun open(
        bonuses: ArrayList<Map<String, Any>>,
        document: DLYDocument,
        timeIntervalClosure: ((time: Long, item: Map<String, Any>) -> Unit)?,
        displayBonusList: Boolean = false
    ) {

        //Si zeros bonus c'est inutile, on sort
        if (bonuses.isEmpty()) {
            // Returning here leaves any controller from the previous document untouched.
            return
        }
        // Playback from the previous document is closed and released, and that controller dropped,
        // before new bonuses are loaded.
        _bonusController?.close()
        _bonusController?.release()
        _bonusController = null

        // Weak reference, so the controller does not keep this object alive.
        bonusController.delegate = WeakReference<BonusDelegate?>(this)
        if (nativeInterface.currentActivity.assets == null) {
            return
        }

        // Loading runs in a coroutine: open returns before initBonuses completes.
        GlobalScope.async {
            // A document without a file path loads no bonuses.
            val path = document.filePath ?: return@async
            val uri = Uri.parse(path.toString())
            bonusController.initBonuses(
                list = bonuses,
                archiveUri = uri,
                startAt = 0,
                cover = document.bitmapCover(),
                closure = timeIntervalClosure
            )
            bonusController.addRemotes()
            if (displayBonusList)
                // The list opens only after bonuses are loaded and remotes added.
                bonusController.openBonusActivity()
        }


    }

    /**
     * Cette méthode est à appeler après un changement de page dans le livre.
     * Cette méthode va mettre à jour le filtre des page dans le lecteur.
     */
    open fun changePage(atPage: List<Int>, withChangeReadingMode : Boolean) {
        currentReaderMode = DisplayMode.readerPage
        if (setting.displayBonusInPage == BonusListBehaviour.delta) {
            // Remotes are removed before filtering and re-added after the position is set.
            bonusController.removeRemotes()
            bonusController.filter { bonusItem ->
                !(bonusItem["pdfPages"] as? ArrayList<Int> ?: ArrayList()).filter {
                    atPage.contains(it)
                }.isEmpty()
            }
        } else {
            noFilter()
        }

        // The bonus of the first visible page becomes the position. An empty list resets it to 0.
        if (atPage.isNotEmpty()) {
            bonusController.setCurrentPosition(atPage[0])
        } else {
            bonusController.currentPosition = 0
        }
        bonusController.addRemotes()

    }

    /**
     * Cette méthode est à appeler après un changement d'entité dans le livre.
     * Cette méthode va mettre à jour le filtre des entités dans le lecteur.
     */
    open fun changeArticle(identifier: String, withChangeReadingMode: Boolean) {
        currentReaderMode = DisplayMode.readerArticle
        if (setting.displayBonusInArticle == BonusListBehaviour.delta) {
            bonusController.removeRemotes()
            bonusController.filter { bonusItem ->
                (bonusItem["entityId"] as? String) == identifier
            }
        } else {
            noFilter()
        }
        bonusController.setCurrentPosition(identifier)
        bonusController.addRemotes()
    }

    private fun noFilter() {
        bonusController.filter { true }
    }

    //#region Bonus Controller Deleguate
    override fun current(info: Map<String, Any>) {

    }

    override fun addRemoteToView(view: View) {
        // A view already on screen is not added twice.
        if (view.isShown)
            return
        val readerRoot = nativeInterface.currentActivity.findViewById<RelativeLayout>(R.id.root)
        readerRoot?.let {
            // Appended last, so it draws above the other children of R.id.root. Nothing happens if
            // that view is absent.
            readerRoot.addView(view, readerRoot.childCount)
        }

    }


    override fun clickAt(bonus: Map<String, Any>) {
        when (currentReaderMode) {
            // Only fullGoTo navigates on click. Other modes just keep the list as is.
            DisplayMode.readerArticle -> if (setting.displayBonusInArticle == BonusListBehaviour.fullGoTo) {
                (bonus["entityId"] as? String)?.let {
                    nativeInterface.reader.gotoEntity(it)
                }
            }
            DisplayMode.readerPage -> if (setting.displayBonusInPage == BonusListBehaviour.fullGoTo) {
                val pages = (bonus["pdfPages"] as? ArrayList<Int>) ?: ArrayList<Int>()
                if (pages.isNotEmpty()) {
                    // Jumps to the first page listed for the bonus.
                    nativeInterface.reader.gotoPage(pages[0])
                }
            }
            else -> { }
        }

    }

    override fun playingChange() {

    }

    override fun context(): Context = nativeInterface.context

    override fun exit(controller: BonusController) {
        _bonusController =null
    }


    //#endregion

    /**
     * Ferme le module bonus s'il existe.
     */
    fun close() {
        // Closes without releasing or clearing, so the same instance stays cached.
        _bonusController?.let {
            it.close()
        }
    }

}
