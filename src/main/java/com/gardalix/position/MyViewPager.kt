/*
 * A ViewPager that never intercepts touch events, so it does not take a gesture away from its
 * child views.
 */
package com.gardalix.position

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class MyViewPager : ViewPager {
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)
    constructor(context: Context) : this(context, null)

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return false//不让viewPager处理滑动
    }
}
