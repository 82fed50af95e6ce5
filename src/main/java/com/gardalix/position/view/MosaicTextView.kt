/*
 * Draws text either normally or pixelated. With isMosaic on, onDraw has the text view paint into
 * an offscreen bitmap that onSizeChanged keeps at the view's size, coarsens it with getMosaic2,
 * and draws the result on the real canvas. Until a non-zero size has arrived, or with isMosaic
 * off, drawing takes the normal text view path.
 */
package com.gardalix.position.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import kotlin.math.ceil

class MosaicTextView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) :
    AppCompatTextView(context, attributeSet, defStyle) {

    /**
     * Toggles pixelation; only a real change triggers a redraw, so setting the same value again
     * costs nothing.
     */
    var isMosaic = false
        set(value) {
            if (value != field) {
                field = value
                invalidate()
            }
        }

    private var bitmap: Bitmap? = null
    private var myCanvas: Canvas? = null

    /**
     * Used only to draw the pixelated bitmap in onDraw.
     */
    private val paint by lazy {
        Paint().also {
            it.isAntiAlias = true
            it.isDither = true
            it.style = Paint.Style.STROKE
            it.textAlign = Paint.Align.CENTER
            it.strokeCap = Paint.Cap.ROUND
            it.strokeJoin = Paint.Join.ROUND
            it.strokeWidth = 32f
        }
    }

    /**
     * A zero width or height is skipped because Bitmap.createBitmap rejects it, which leaves the
     * previous bitmap in place; otherwise the old bitmap is recycled before being replaced.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0) {
            bitmap?.recycle()
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            myCanvas = Canvas(bitmap!!)
        }

    }

    override fun onDraw(canvas: Canvas?) {
        val myCanvas = myCanvas
        if (isMosaic && myCanvas != null) {
            // Cleared first, so the text drawn before does not stay under the new text.
            bitmap?.eraseColor(Color.TRANSPARENT)
            // The text is painted into the offscreen canvas rather than the screen, so unpixelated
            // text never reaches the display.
            super.onDraw(myCanvas)
            myCanvas.let {
                val bitmap = bitmap
                if (bitmap != null) {
                    if (canvas != null) {
                        canvas.drawBitmap(getMosaic2(bitmap), 0f, 0f, paint)
                    }
                } else {
                    super.onDraw(canvas)
                }
            }
        } else {
            super.onDraw(canvas)
        }
    }

    //马赛克效果1，像素缩放（没用了）
    private fun getMosaic(bitmap: Bitmap): Bitmap {
        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height
        val mosaicBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(mosaicBitmap)
        val newWidth = 8f
        val newHeight = 8f

        val wcount = ceil((bitmapWidth / newWidth).toDouble()).toInt()
        val hCount = ceil((bitmapHeight / newHeight).toDouble()).toInt()

        val paint = Paint()
        paint.isAntiAlias = true
        for (i in 0 until wcount) {
            for (j in 0 until hCount) {

                val left = i * newWidth.toInt()
                val top = j * newHeight.toInt()
                // 各个马赛克块的宽和高
                var blockWidth: Int = newWidth.toInt()
                var blockHeight: Int = newHeight.toInt()
                if (left + blockWidth > bitmapWidth) {
                    blockWidth = bitmapWidth - left
                }
                if (top + blockHeight > bitmapHeight) {
                    blockHeight = bitmapHeight - top
                }
                // 马赛克块所处范围
                val dst = Rect(left, top, left + blockWidth, top + blockHeight)
                //取马赛克块左上角像素的颜色
                val color = bitmap.getPixel(left, top)
                //绘制特定区域的颜色，此处暂不考虑模糊效果
                paint.color = color
                canvas.drawRect(dst, paint)
            }
        }
        canvas.save()
        return mosaicBitmap
    }

    //马赛克效果2，像素缩放并缩放回去
    private fun getMosaic2(bitmap: Bitmap): Bitmap {
        // Shrinks to one sixth and enlarges six times, so roughly each 6×6 block becomes one
        // pixel. Sizes round at each step: 300×90 goes to 50×15 and back to 300×90, but 100×40
        // goes to 17×7 and back to 102×42, and the extra falls past the right and bottom edges.
        val matrix = Matrix()
        matrix.setScale(1 / 6f, 1 / 6f)
        val tempBitmap =
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        matrix.setScale(6f, 6f)
        return Bitmap.createBitmap(
            tempBitmap,
            0,
            0,
            tempBitmap.width,
            tempBitmap.height,
            matrix,
            true
        )
    }

}
