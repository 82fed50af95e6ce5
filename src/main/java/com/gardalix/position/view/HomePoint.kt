/*
 * A bitmap point placed by a Matrix that blinks by animating its own sx property back and forth
 * every 1500 ms, starting during construction. RandomPoint calls go to the given instance. Once sx
 * reaches zero or below, further sx changes are ignored for 3000 to 3499 ms, holding the point
 * hidden.
 */
package com.gardalix.position.view

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.view.animation.LinearInterpolator
import kotlin.random.Random

class HomePoint(
    x: Float,
    y: Float,
    public var bitmap: Bitmap,
    randomPoint: RandomPoint
) :
    RandomPoint by randomPoint {
    /**
     * Unchanged values are skipped; the constructor value is stored without running this setter.
     */
    var x: Float = x
        set(value) {
            if (value != field) {
                field = value
                matrix.setTranslate(field, y)
            }
        }
    var y: Float = y
        set(value) {
            if (value != field) {
                field = value
                matrix.setTranslate(x, field)
            }
        }
    var sx: Float = 1f
        set(value) {
            if (value != field) {
                // preHideTime starts at 0, so updates pass until the first hide; after that, the
                // animator's values are dropped until the delay ends.
                if (System.currentTimeMillis() > preHideTime + delay) {
                    field = value
                    matrix.setScale(field, field)
                    if (value <= 0){
                        preHideTime = System.currentTimeMillis()
                        delay = Random.nextInt(500) + 3000
                    }
                }
            }
        }
    private var preHideTime = 0L
    private var delay = 0
    /**
     * Lazy, so the first access builds it from the current x and y.
     */
    val matrix by lazy {
        Matrix().apply {
            setTranslate(x, y)
        }
    }

    constructor(point: Point, bitmap: Bitmap, randomPoint: RandomPoint) : this(
        point.x.toFloat(),
        point.y.toFloat(),
        bitmap,
        randomPoint
    )

    /**
     * Picked per point, so a point either grows from hidden or shrinks from full size, keeping
     * points out of step.
     */
    private val holder: PropertyValuesHolder = if (Random.nextBoolean())
        PropertyValuesHolder.ofFloat("sx", -0.1F, 1.2F)
    else
        PropertyValuesHolder.ofFloat("sx", 1F, -0.1F)

    val objectAnimator = ObjectAnimator
        .ofPropertyValuesHolder(this, holder).apply {
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            duration = 1500
            interpolator = LinearInterpolator()
            start()
        }

    /**
     * A negative sx gives a negative width.
     */
    fun getWidth() = bitmap.width * sx

    fun getHeight() = bitmap.height * sx
}
