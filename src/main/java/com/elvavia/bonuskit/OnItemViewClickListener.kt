package com.elvavia.bonuskit

/**
 * Receives adapter positions of tapped items from RecyclerViewOnItemClickViewClickListener.
 */
interface OnItemViewClickListener {

    /**
     * Callback invoked when View in RecyclerView was clicked.
     * @param position position of ItemView in Recycler
     * */
    fun onItemViewClick(position: Int)
}
