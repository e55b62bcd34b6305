/*
 * Turns taps on RecyclerView rows into onItemViewClick calls carrying the touched child's adapter
 * position. Intercepted touches go to a GestureDetector that uses this object as its listener.
 * Because onSingleTapUp and onDoubleTap return true, the detector reports those gestures as
 * handled. onItemViewClick is delegated to the listener's referent taken at construction, so both
 * weak references must still resolve then. release clears the references and detaches the
 * detector's listeners.
 */
package com.elvavia.bonuskit

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

import java.lang.ref.WeakReference

class RecyclerViewOnItemClickViewClickListener(
    context: WeakReference<Context>?,
    viewClickListener : WeakReference<OnItemViewClickListener>?)
    : GestureDetector.SimpleOnGestureListener(), RecyclerView.OnItemTouchListener, OnItemViewClickListener
    by viewClickListener!!.get()!!
{

    private var context: WeakReference<Context>? = context
    private var viewClickListener : WeakReference<OnItemViewClickListener>? = viewClickListener
    private var listener: WeakReference<GestureDetector.OnGestureListener>? = null
    private var gestureDetector: GestureDetector? = null

    init {
        listener = WeakReference(this)
        gestureDetector = GestureDetector(this.context!!.get(), listener!!.get())
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val detector = gestureDetector ?: return false
        val child = rv.findChildViewUnder(e.x, e.y) ?: return false
        // let gestureDetector handle these touches
        if (detector.onTouchEvent(e)) {
            // The detector can also return true for events other than the final release, so the
            // click is sent only on ACTION_UP, which is then consumed.
            if (e.action == MotionEvent.ACTION_UP) {
                // notify the click listener of the clicked position
                onItemViewClick(rv.getChildAdapterPosition(child))
                return true
            }
        }
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
    override fun onSingleTapUp(e: MotionEvent?) = true
    override fun onDoubleTap(e: MotionEvent?) = true;
    fun release() {
        context?.clear()
        viewClickListener?.clear()
        context = null
        viewClickListener = null
        listener?.clear()
        listener = null
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            gestureDetector?.setContextClickListener(null)
            gestureDetector?.setOnDoubleTapListener(null)
        }
        gestureDetector = null
    }
}
