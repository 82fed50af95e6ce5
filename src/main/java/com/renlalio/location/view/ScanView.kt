/*
 * Draws an animated radar: two turning, pulsing gradient discs, fifteen icon dots at random spots
 * inside the circle, and a white needle sweeping round the centre. onSizeChanged builds every
 * size-dependent bitmap and the dot list, onDraw composes them each frame, and one endless
 * ObjectAnimator drives the shared angle and both zoom factors through their setters. The animator
 * starts on attach, follows visibility and is cancelled with the dots' animators on detach. onDraw
 * reads the lateinit bitmaps, so a size change must come first.
 */
package com.renlalio.location.view

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import com.renlalio.baselibrary.utils.dp2Px
import com.renlalio.location.R
import kotlin.math.pow
import kotlin.random.Random

class ScanView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) :
    View(context, attributeSet, defStyle), RandomPoint {

    /**
     * Set by the animator through its setter name, so it must stay public. Its invalidate also
     * covers the zoom factors, whose setters do not redraw; the animator sets all three on the
     * same frame, before the draw runs.
     */
    var angle = 0f
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Scale of the first disc about the centre, animated from 0.2 to 1 while bitmapZoom2 goes from
     * 0.5 to 1, so the discs pulse at different sizes.
     */
    var bitmapZoom1 = 0.5f
        set(value) {
            field = value
        }
    private val bitmapMatrix1 by lazy {
        Matrix()
    }

    var bitmapZoom2 = 0.5f
        set(value) {
            field = value

        }
    private val bitmapMatrix2 by lazy {
        Matrix()
    }

    private var radius: Float = 0f
    private lateinit var sweepGradient: SweepGradient

    private lateinit var bitmap1: Bitmap
    private lateinit var bitmap2: Bitmap

    //扫描器图标Bitmap
    private lateinit var scanPointerBitmap: Bitmap

    private val myPaint: Paint by lazy {
        Paint().also { paint ->
            paint.shader = sweepGradient
        }
    }
    /**
     * Finds the three properties by setter name, so renaming them stops them being animated. One
     * linear 2500 ms pass repeats forever, about 144 degrees per second.
     */
    private val animator: ObjectAnimator by lazy {
        val propertyValuesHolder2 =
            PropertyValuesHolder.ofFloat("bitmapZoom2", 0.5f, 1f)
        val propertyValuesHolder =
            PropertyValuesHolder.ofFloat("angle", 0f, 359f)
        val propertyValuesHolder1 =
            PropertyValuesHolder.ofFloat("bitmapZoom1", 0.2f, 1f)
        ObjectAnimator.ofPropertyValuesHolder(
            this,
            propertyValuesHolder2,
            propertyValuesHolder,
            propertyValuesHolder1
        ).apply {
            repeatCount = ValueAnimator.INFINITE
            duration = 2500L
            interpolator = LinearInterpolator()
        }
    }

    /**
     * Rasterises the three drawables into 13 dp squares once. A drawable that fails to load still
     * leaves a blank bitmap, so the list holds three entries and the random index in onSizeChanged
     * stays in range.
     */
    private val pointBitmaps: ArrayList<Bitmap> by lazy {
        val resArray = arrayOf(
            R.drawable.scan_point,
            R.drawable.scan_point2,
            R.drawable.scan_point3
        )
        val tempPointBitmap = arrayListOf<Bitmap>()
        repeat(resArray.size) { index ->
            val resId = resArray[index]
            val scanPointDrawable = ContextCompat.getDrawable(context, resId)
            val scanPointerBitmap =
                Bitmap.createBitmap(13f.dp2Px(), 13f.dp2Px(), Bitmap.Config.ARGB_8888)
            scanPointDrawable?.setBounds(0, 0, 13f.dp2Px(), 13f.dp2Px())
            val bitmapCanvas = Canvas(scanPointerBitmap)
            scanPointDrawable?.draw(bitmapCanvas)
            tempPointBitmap.add(scanPointerBitmap)
        }
        tempPointBitmap
    }

    private val points = arrayListOf<HomePoint>()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        this.radius = Math.min(w, h) / 2f
        //创建扫描器固定位
        val strokeWidth = 4f.dp2Px()
        val circleRadius = 8f.dp2Px()
        // The needle bitmap is half the view's height plus one dot radius tall, with the dot's
        // centre one radius above its bottom, so drawn from the top edge the dot lands on the view
        // centre: height 600 px and radius 24 px give a 324 px bitmap with the dot at y = 300.
        val scanBitmap =
            Bitmap.createBitmap(
                circleRadius * 2,
                height / 2 + circleRadius,
                Bitmap.Config.ARGB_8888
            )
        val canvas = Canvas(scanBitmap)
        val paint = Paint()
        paint.color = Color.WHITE
        paint.isAntiAlias = true
        val rectF = RectF()
        rectF.left = (canvas.width / 2f) - (strokeWidth / 2)
        rectF.right = (canvas.width / 2f) + (strokeWidth / 2)
        rectF.top = 0f
        rectF.bottom = canvas.height - circleRadius.toFloat()
        canvas.drawRoundRect(rectF, strokeWidth / 2f, strokeWidth / 2f, paint)
        val paint1 = Paint()
        paint1.color = Color.WHITE
        paint1.isAntiAlias = true
        canvas.drawCircle(
            canvas.width / 2f,
            (canvas.height - circleRadius).toFloat(),
            circleRadius.toFloat(),
            paint1
        )
        scanPointerBitmap = scanBitmap
        val x = width / 2f
        val y = height / 2f
        val endColor = ContextCompat.getColor(context, R.color.scanViewEnd)
        val startColor = ContextCompat.getColor(context, R.color.scanViewStart)
        sweepGradient = SweepGradient(x, y, endColor, startColor)
        // Each dot gets a random spot inside the circle and one of the three icons, chosen at
        // random. Dots from an earlier size are dropped first.
        points.forEach { it.objectAnimator.cancel() }
        points.clear()
        repeat(15) {
            val point = randomPoint()
            points.add(HomePoint(point, pointBitmaps[Random.nextInt(pointBitmaps.size)], this))
        }


        // Both discs have radius half the width and differ only in colour pair.
        val scanBitmap1 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val centerX1 = scanBitmap1.width / 2f
        val centerY1 = scanBitmap1.height / 2f
        val endColor1 = ContextCompat.getColor(context, R.color.scanViewEnd)
        val startColor1 = ContextCompat.getColor(context, R.color.scanViewStart)
        val sweepGradient = SweepGradient(centerX1, centerY1, endColor1, startColor1)
        val paint2 = Paint()
        paint2.shader = sweepGradient
        val canvas1 = Canvas(scanBitmap1)
        canvas1.drawCircle(
            scanBitmap1.width / 2f,
            scanBitmap1.height / 2f,
            scanBitmap1.width / 2f,
            paint2
        )
        bitmap1 = scanBitmap1
        val scanBitmap2 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val centerX2 = scanBitmap2.width / 2f
        val centerY2 = scanBitmap2.height / 2f
        val endColor2 = ContextCompat.getColor(context, R.color.scanViewEnd2)
        val startColor2 = ContextCompat.getColor(context, R.color.scanViewStart2)
        val sweepGradient2 = SweepGradient(centerX2, centerY2, endColor2, startColor2)
        val paint3 = Paint()
        paint3.shader = sweepGradient2
        val canvas2 = Canvas(scanBitmap2)
        canvas2.drawCircle(
            scanBitmap2.width / 2f,
            scanBitmap2.height / 2f,
            scanBitmap2.width / 2f,
            paint3
        )
        bitmap2 = scanBitmap2
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas == null) {
            return
        }
        canvas.save()
        // SweepGradient starts at three o'clock, so turning back 90 degrees puts its seam at
        // twelve, where the needle points at angle 0; both then turn by angle and the seam trails
        // the needle.
        canvas.rotate(angle + -90f, width / 2f, height / 2f)
        bitmapMatrix1.setScale(bitmapZoom1, bitmapZoom1, (width / 2f), (height / 2f))
        canvas.drawBitmap(bitmap1, bitmapMatrix1, null)
        bitmapMatrix2.setScale(bitmapZoom2, bitmapZoom2, (width / 2f), (height / 2f))
        canvas.drawBitmap(bitmap2, bitmapMatrix2, null)
        canvas.restore()
        // Drawn outside the rotation so dots stay still; the offset of half the icon size centres
        // each icon on its point.
        points.forEach { point ->
            point.matrix.postTranslate(point.x - point.width / 2f, point.y - point.height / 2f)
            canvas.drawBitmap(point.bitmap, point.matrix, null)
        }
        canvas.save()
        canvas.rotate(angle, width / 2f, height / 2f)
        canvas.drawBitmap(
            scanPointerBitmap,
            (width / 2f) - (scanPointerBitmap.width / 2f),
            0f,
            null
        )
        canvas.restore()
    }

    override fun randomPoint(): Point {
        // Retries random offsets until one lies within radius of the centre, then shifts it into
        // view coordinates. In a 400×400 view, (150, -150) gives 45000 > 40000 and is redrawn;
        // (100, -120) gives 24400 and becomes (300, 80). Width and height must be positive, as
        // nextInt needs a positive bound.
        val point = Point(Random.nextInt(width) - width / 2, Random.nextInt(height) - height / 2)
        while ((point.x * point.x + point.y * point.y).toFloat() > radius.toDouble().pow(2)
                .toFloat()
        ) {
            point.x = (Random.nextInt(width) - width / 2)
            point.y = Random.nextInt(height) - height / 2
        }
        point.x += width / 2
        point.y += height / 2
        return point
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animator.start()
    }

    /**
     * Dot animators are paused or resumed only when the main animator changes state, so they
     * follow it.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility == View.VISIBLE) {
            if (animator.isPaused) {
                animator.resume()
                points.forEach { point ->
                    if (point.objectAnimator.isPaused) {
                        point.objectAnimator.resume()
                    }
                }
            }
        } else {
            if (animator.isRunning) {
                animator.pause()
                points.forEach { point ->
                    if (point.objectAnimator.isRunning) {
                        point.objectAnimator.pause()
                    }
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelled rather than paused; a later attach restarts the sweep from the beginning.
        animator.cancel()
        points.forEach {
            it.objectAnimator.cancel()
        }
    }
}
