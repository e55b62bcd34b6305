package com.elvavia.hybridwebapp.views

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

/**
 * Root layout of activity_hybrid, holding the web view, the screenshot view and the launch screen.
 */
class KeyboardBreakerLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr)
