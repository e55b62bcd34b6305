/*
 * Supplies the open-link bonus kind. It keeps only metadata entries whose "type" equals the
 * lowercase OPENLINK name and builds a web preview fragment from an entry's "src". It also acts as
 * that fragment's delegate, so a press on the toggle animates guideline1 in the hosting bonus
 * activity between 0.7 and 1.0.
 */
package com.elvavia.bonuskit.link

import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment
import com.elvavia.bonuskit.BonusController
import com.elvavia.bonuskit.BonusType
import com.elvavia.bonuskit.R
import java.util.Locale

class OpenLinkController() : BonusController(), OpenLinkDelegate {
    init {
        remoteLayoutId = R.layout.remote_view_openlink
    }

    override fun parse(list: ArrayList<Map<String, Any>>) {
        super.parse(list)
        // An empty list keeps whatever super.parse assigned; otherwise bonuses and allBonuses both
        // become the same filtered list, which may be empty.
        if (list.isNotEmpty()) {
            val filtered = ArrayList<Map<String, Any>>()
            for (metadata in list) {
                if (BonusType.OPENLINK.name.lowercase(Locale.ROOT) == metadata["type"]) {
                    filtered.add(metadata)
                }
            }
            bonuses = filtered
            allBonuses = filtered
        }
    }

    /**
     * A negative index falls back to the first entry, which throws if bonuses is empty. A missing
     * "src" becomes the text "null". The controller itself goes into the fragment arguments as the
     * serializable delegate.
     */
    private fun addOpenLinkPreview(index: Int): UIOpenLinkFragment {
        return if (index >= 0) {
            UIOpenLinkFragment.newInstance(bonuses[index]["src"].toString(), this)
        } else {
            UIOpenLinkFragment.newInstance(bonuses.first()["src"].toString(), this)
        }
    }

    override fun bonusPreview(index: Int): Fragment {
        return addOpenLinkPreview(index)
    }

    override fun toggleFullscreen() {
        bonusActivity?.let { activity ->
            val guideline = activity.findViewById<Guideline>(R.id.guideline1)
            guideline?.clearAnimation()
            val params = guideline.layoutParams as ConstraintLayout.LayoutParams
            val start = params.guidePercent
            val end = if (start == 1.0f) 0.7f else 1.0f
            // Guide percent the guideline is moved towards
            val target = if (start == 0.7f) 1.0f else 0.7f
            val animation = ValueAnimator.ofFloat(target, end)
            animation.duration = 1000

            animation.interpolator = LinearInterpolator()
            animation.removeAllUpdateListeners()
            animation.addUpdateListener { anim ->
                val params = guideline.layoutParams as ConstraintLayout.LayoutParams
                // Only animatedFraction is read, so the guideline moves linearly from start to
                // target over 1000 ms; for example, start 0.7 at fraction 0.5 gives 0.85.
                params.guidePercent = ((target - start) * anim.animatedFraction + start)
                guideline.layoutParams = params
            }
            animation.start()
        }
    }
}
