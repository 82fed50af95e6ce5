/*
 * A FrameLayout that inflates view_circle_animator and pulses three of its children, animator1 to
 * animator3. It scales them from 1 up to 1.3, 1.5 and 2 in endless 2000 ms cycles, so the larger
 * rings grow faster. Attaching to a window starts all three and detaching cancels them, and
 * startAnimator and stopAnimator can also be called directly.
 */
package com.gardalix.position.view

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.gardalix.position.R

class CircleAnimator @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) :
    FrameLayout(context, attributeSet, defStyle) {

    /**
     * Lazy so findViewById runs on first use, after init has inflated the layout; an eager
     * initializer here would run before init and find no child.
     */
    private val objectAnimator1 by lazy {
        val p1 = PropertyValuesHolder.ofFloat("scaleX", 1f, 1.3f)
        val p2 = PropertyValuesHolder.ofFloat("scaleY", 1f, 1.3f)
        ObjectAnimator.ofPropertyValuesHolder(findViewById<View>(R.id.animator1), p1, p2)
            .apply {
                repeatCount = ValueAnimator.INFINITE
                // RESTART snaps the scale back to 1 at each cycle instead of shrinking it.
                repeatMode = ValueAnimator.RESTART
                duration = 2000
                // Starting this animator cancels any other ObjectAnimator running on the same
                // target with the same properties.
                setAutoCancel(true)
            }
    }
    private val objectAnimator2 by lazy {
        val p1 = PropertyValuesHolder.ofFloat("scaleX", 1f, 1.5f)
        val p2 = PropertyValuesHolder.ofFloat("scaleY", 1f, 1.5f)
        ObjectAnimator.ofPropertyValuesHolder(findViewById<View>(R.id.animator2), p1, p2)
            .apply {
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.RESTART
                duration = 2000
                setAutoCancel(true)
            }
    }
    private val objectAnimator3 by lazy {
        val p1 = PropertyValuesHolder.ofFloat("scaleX", 1f, 2f)
        val p2 = PropertyValuesHolder.ofFloat("scaleY", 1f, 2f)
        ObjectAnimator.ofPropertyValuesHolder(findViewById<View>(R.id.animator3), p1, p2)
            .apply {
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.RESTART
                duration = 2000
                setAutoCancel(true)
            }
    }

    init {
        inflate(context, R.layout.view_circle_animator, this)
    }

    fun startAnimator() {
        // Calling start on a running animator would restart it from scale 1, so repeated calls
        // leave running pulses alone.
        if (!objectAnimator1.isStarted) {
            objectAnimator1.start()
        }
        if (!objectAnimator2.isStarted) {
            objectAnimator2.start()
        }
        if (!objectAnimator3.isStarted) {
            objectAnimator3.start()
        }
    }

    fun stopAnimator() {
        // cancel leaves each view at the scale it had reached.
        objectAnimator1.cancel()
        objectAnimator2.cancel()
        objectAnimator3.cancel()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAnimator()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAnimator()
    }
}
