/*
 * Shows each map in the list as one bonus row and keeps one row marked as selected. Binding with
 * the payload "Active" records the new selection and stops the old holder's animation. The full
 * bind then draws the active icon and starts its animation for the row at the selected position.
 */
package com.elvavia.bonuskit

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class BonusRecyclerAdapter(
    private val data: List<Map<String, Any>>
):RecyclerView.Adapter<BonusViewHolder>()  {

    private var selectedHolder : BonusViewHolder? = null
    private var selectedPosition = RecyclerView.NO_POSITION

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BonusViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bonus, parent, false)
        return BonusViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: BonusViewHolder, position: Int) {
        holder.title?.text = data[position]["title"].toString()
        // pdfPages must hold a non-empty list of Int, and only its first entry is shown, so [12,
        // 13] displays "p. 12".
        val list : MutableList<Int> = data[position]["pdfPages"] as MutableList<Int>
        holder.page?.text = "p. ${list.first()}"
        val category = data[position]["category"]
        // The label is made visible first because a reused holder may have been hidden for an
        // earlier row. A null category uses INVISIBLE, so the label keeps its space.
        holder.category?.visibility = View.VISIBLE
        if(category == null){
            holder.category?.visibility = View.INVISIBLE
        }else{
            holder.category?.text = category.toString()
        }

        if (position == selectedPosition) {
            // The holder now showing the selected row is the one the next selection clears.
            selectedHolder = holder
            holder.active?.visibility = View.VISIBLE
            holder.startAnimation()
        } else {
            holder.active?.visibility = View.GONE
        }
    }

    override fun onBindViewHolder(holder: BonusViewHolder, position: Int, payloads: MutableList<Any>)
    {
        holder.active?.visibility = View.GONE
        if(payloads.isNotEmpty() && payloads[0] == "Active")
        {
            selectedHolder?.isSelected = false
            selectedHolder?.stopAnimation()
            selectedHolder?.active?.visibility = View.GONE
            // The selection is stored before the super call, whose default runs the two-argument
            // bind. That bind then sees position == selectedPosition and starts the animation.
            selectedPosition = holder.adapterPosition
            selectedHolder = holder
            holder.isSelected = true
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    override fun onViewRecycled(holder: BonusViewHolder)
    {
        holder.isSelected = false
        if(holder.oldPosition == selectedPosition)
            holder.isSelected = true
        super.onViewRecycled(holder)
    }

}
