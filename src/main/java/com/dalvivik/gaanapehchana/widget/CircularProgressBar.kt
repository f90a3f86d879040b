/*
 * Draws a white ring arc. While indeterminate it draws a quarter arc that turns a little on each
 * frame; otherwise it draws an arc from twelve o'clock sized by a 0..100 progress.
 */
package com.dalvivik.gaanapehchana.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A ring that shows a percentage, or a turning arc while indeterminate.
 */
class CircularProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        View(context, attrs) {

    var isIndeterminate = false
        set(value) {
            field = value
            invalidate()
        }
    private var progress = 0f
    private var startAngle = -90f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4 * resources.displayMetrics.density
        color = Color.WHITE
    }
    private val oval = RectF()

    fun setProgress(progress: Float) {
        // Clamping keeps the sweep within one full circle.
        this.progress = progress.coerceIn(0f, 100f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val inset = paint.strokeWidth / 2
        oval.set(inset, inset, width - inset, height - inset)
        if (isIndeterminate) {
            canvas.drawArc(oval, startAngle, 90f, false, paint)
            // The arc turns 10 degrees per frame and wraps at 360. Requesting the next animation
            // frame keeps it turning until isIndeterminate becomes false.
            startAngle = (startAngle + 10f) % 360f
            postInvalidateOnAnimation()
        } else {
            // 3.6 degrees per percent, so progress 25 sweeps 90 degrees clockwise.
            canvas.drawArc(oval, -90f, progress * 3.6f, false, paint)
        }
    }
}
