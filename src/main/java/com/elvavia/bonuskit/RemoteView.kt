/*
 * A draggable floating panel moves with the finger and treats a release close to the press point
 * as a click. onFinishInflate sizes it from dimens, picks up the audio or link button and
 * container, and places it at a start offset. Events reach onTouch both through interception and
 * as the view's own touch listener. Each move is clamped by replaceIfOutOfSafeInsets into an area
 * derived from the root view's visible rect, the navigation bar and any display cutout. A click
 * reaches the button only when the release point lies inside the button's on-screen bounds.
 */
package com.elvavia.bonuskit

import android.content.Context
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.DisplayCutout
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout

import kotlin.math.roundToInt

open class RemoteView : FrameLayout, View.OnTouchListener {

    internal var container : RelativeLayout? = null
    internal var btn: Button? = null
    /**
     * Pixels the release may lie from the press point on each axis and still count as a click.
     */
    private val movedDeltaDetect = resources.getDimensionPixelSize(R.dimen.move_delta_detect)
    private var moved = false
    /**
     * firstXStart and firstYStart keep the press point. xStart and yStart follow every move, so
     * they end at the release point.
     */
    private var firstXStart: Float = 0f
    private var firstYStart: Float = 0f
    private var xStart : Float = 0f
    private var yStart : Float = 0f

    constructor(context: Context, attrs: AttributeSet):super(context, attrs)
    constructor(context: Context):super(context)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int):super(context, attrs, defStyle)

    override fun onFinishInflate() {
        super.onFinishInflate()
        val width = resources.getDimensionPixelSize(R.dimen.remote_width)
        val height = resources.getDimensionPixelSize(R.dimen.remote_height)
        layoutParams = ViewGroup.LayoutParams(width, height)

        // Whichever of the audio or link ids exists fills btn and container. If both existed, the
        // link ones, looked up second, would be kept.
        this.findViewById<Button>(R.id.btn_remote_audio)?.let { btn = it }
        this.findViewById<Button>(R.id.btn_remote_link)?.let { btn = it }

        this.findViewById<RelativeLayout>(R.id.remote_container_audio)?.let { container = it }
        this.findViewById<RelativeLayout>(R.id.remote_container_link)?.let { container = it }
        // Sets a fixed start position in pixels, from which drags move the panel.
        y = 300f
        x = 50f
    }

    open fun setImageResource(imageResId: Int) {
        btn?.setBackgroundResource(imageResId)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The touch listener is set only while the panel is attached and is removed on detach.
        setOnTouchListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        setOnTouchListener(null)
        setOnClickListener(null)
    }

    open fun loadImage(type: String) {

        when (type) {
            // PLAYAUDIO, FOLLOWTEXT and PODCAST get the audio image. OPENLINK and any other
            // string, including unknown ones, get the link image.
            BonusType.PLAYAUDIO.name, BonusType.FOLLOWTEXT.name, BonusType.PODCAST.name -> {
                setImageResource(R.drawable.remote_audio)
            }
            else -> {
                setImageResource(R.drawable.remote_link)
            }
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Every intercepted event is fed to onTouch, so a drag works even when it starts on the
        // child button. Once a move has been seen, the rest of the gesture is taken from the
        // children.
        ev?.let { onTouch(this, it) }
        if(moved)
            return true
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                xStart = event.rawX
                firstXStart = xStart
                yStart = event.rawY
                firstYStart = yStart
                moved = false
            }

            MotionEvent.ACTION_UP -> {
                val roundedMoveX = xStart.roundToInt()
                val roundedXStart = firstXStart.roundToInt()
                val roundedMoveY = yStart.roundToInt()
                val roundedYStart = firstYStart.roundToInt()

                // Example with movedDeltaDetect 10 and a press at (100, 200). A release at (108,
                // 195) falls in both ranges, clears moved and clicks. A release at (115, 200)
                // after a move keeps moved true, so no click is sent. With no MOVE at all, the
                // last point equals the press point.
                if (roundedMoveX in (roundedXStart - movedDeltaDetect)..(roundedXStart + movedDeltaDetect) &&
                    roundedMoveY in (roundedYStart - movedDeltaDetect)..(roundedYStart + movedDeltaDetect)) {
                    moved = false
                }
                if (!moved) {
                    // The point is the last raw screen position, which buttonClicked compares with
                    // the button's screen bounds.
                    val point = Point(roundedMoveX, roundedMoveY)
                    callOnClick(point)
                }
            }

            MotionEvent.ACTION_MOVE -> {
                moved = true
                // Raw coordinates are used because they don't shift as the panel itself moves.
                // Each move adds the delta since the previous event, and xStart/yStart are then
                // reset so the next delta is incremental.
                val newPos = PointF(x, y)
                newPos.x += event.rawX - xStart
                newPos.y += event.rawY - yStart
                val newPosValid = replaceIfOutOfSafeInsets(newPos)

                x = newPosValid.x
                y = newPosValid.y
                xStart = event.rawX
                yStart = event.rawY
            }
        }
        return true
    }

    open fun callOnClick(point: Point) {
        btn?.let {
            buttonClicked(it, point)
        }
    }

    // Clicks the view only if the point lies within its on-screen bounds
    fun buttonClicked(view: View, point: Point){
        // getLocationOnScreen gives the top-left corner. A 100×50 button at (20, 40) accepts
        // points from (20, 40) up to, but not including, (120, 90).
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val bounds = Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
        if(bounds.contains(point.x, point.y)){
            view.callOnClick()
        }
    }

    private fun replaceIfOutOfSafeInsets(newPos: PointF): PointF {

        var posValidX = newPos.x
        var posValidY = newPos.y

        // The starting values are replaced by getGlobalVisibleRect. Inside apply, width and height
        // are the panel's own size, since Rect has no such properties.
        var rect = Rect(0,0,rootView.width, rootView.height)

        rootView.getGlobalVisibleRect(rect)
        rect.apply {
            // Example: a visible rect (0, 0, 1080, 1920), a 200×100 panel and no nav bar give x in
            // [-50, 930] and y in [-25, 1845]. At those limits, a quarter of the panel can pass
            // each screen edge.
            right -= width * 3 / 4 + getNavBarWidth()
            left -= width/4
            top -= height/4
            bottom -= height * 3 / 4 + getNavBarHeight()
        }

        var insets: DisplayCutout?
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            insets = rootWindowInsets?.displayCutout
            insets?.apply {
                rect = Rect(
                    rect.left + this.safeInsetLeft,
                    rect.top + this.safeInsetTop,
                    rect.right - this.safeInsetRight,
                    rect.bottom - this.safeInsetBottom
                )
            }
        }
        // Each coordinate is clamped separately into [left, right] and [top, bottom].
        if(posValidY < rect.top){
            posValidY = rect.top.toFloat()
        }

        if(posValidX < rect.left){
            posValidX = rect.left.toFloat()
        }

        if(posValidX > rect.right){
            posValidX = rect.right.toFloat()
        }

        if(posValidY > rect.bottom){
            posValidY = rect.bottom.toFloat()
        }

        return PointF(posValidX, posValidY)
    }

    private fun getNavBarHeight(): Int {
        val context = this.context

        val resources = context.resources
        // An id of 0 means the platform defines no such dimension. The height counts only when the
        // nav bar lies below the content.
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")

        return if (resourceId > 0 && navBarIsBelowOfContent()) {
            resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }

    private fun getNavBarWidth(): Int {
        val context = this.context

        val resources = context.resources
        val resourceId = resources.getIdentifier("navigation_bar_width", "dimen", "android")

        // The width counts only when the dimension exists and the nav bar lies to the right of the
        // content.
        return if (resourceId > 0 && navBarIsRightOfContent()) {
            resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }

    private fun navBarIsRightOfContent(): Boolean {
        val rect = Rect()
        rootView.getWindowVisibleDisplayFrame(rect)
        // The nav bar is taken to be on the right when the window's visible frame ends before the
        // root view's right edge.
        return rootView.width > rect.right
    }

    private fun navBarIsBelowOfContent(): Boolean {
        val rect = Rect()
        rootView.getWindowVisibleDisplayFrame(rect)
        // The nav bar is taken to be below when the visible frame ends above the root view's
        // bottom.
        return rootView.height > rect.bottom
    }


}
