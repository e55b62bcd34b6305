/*
 * Holds one bonus row's views, looked up once at creation, plus a selection flag and the pulse
 * animation of its active icon. The adapter starts the pulse when binding the selected row and
 * stops it on the previous holder when the selection moves.
 */
package com.elvavia.bonuskit

import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class BonusViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    var title : TextView? = null
    var page : TextView? = null
    var category : TextView? = null
    var active : ImageView? = null
    private var anim: ScaleAnimation? = null
    var isSelected: Boolean = false

    init {
        title = itemView.findViewById(R.id.title)
        category = itemView.findViewById(R.id.category)
        active = itemView.findViewById(R.id.active_bonus)
        page = itemView.findViewById(R.id.pages)
    }

    fun startAnimation(){
        // Scales the icon down to 70% around its centre over 800 ms and repeats five more times.
        // Because fillAfter is false, the icon returns to full size afterwards.
        anim = ScaleAnimation(1f, 0.7f, 1f, 0.7f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        anim!!.fillAfter = false
        anim!!.interpolator = AccelerateDecelerateInterpolator()
        anim!!.duration = 800
        anim!!.repeatCount = 5
        active?.startAnimation(anim)
    }

    fun stopAnimation()
    {
        active?.animation?.cancel()
        active?.animation = null
        anim = null
    }
}
