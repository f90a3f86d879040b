/*
 * Draws a round-capped redOrange arc centred in the view and spins it with an endless one-second
 * linear rotation about its centre. onDraw reads the view's attached animation to decide whether
 * to draw at all.
 */
package com.dalvivik.gaanapehchana.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import com.dalvivik.gaanapehchana.R

/**
 * A spinning three-quarter ring. It is drawn only while its animation runs: startAnimation()
 * shows and spins it, clearAnimation() hides it again.
 */
class LoadingSpinner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4 * resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(context, R.color.redOrange)
    }
    private val bounds = RectF()

    /**
     * Overloads View.startAnimation with no argument. It builds the rotation and hands it to the
     * inherited one-argument method.
     */
    fun startAnimation() {
        val rotation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotation.duration = 1000
        rotation.repeatCount = Animation.INFINITE
        rotation.interpolator = LinearInterpolator()
        startAnimation(rotation)
    }

    override fun onDraw(canvas: Canvas) {
        if (animation == null) return
        val inset = paint.strokeWidth / 2
        // The size is the largest centred square less one stroke width. In a 100 by 60 view with
        // an 8 px stroke, size is 52, at left 24 and top 4.
        val size = Math.min(width, height) - 2 * inset
        val left = (width - size) / 2
        val top = (height - size) / 2
        bounds.set(left, top, left + size, top + size)
        // Starts at twelve o'clock and sweeps 270 degrees clockwise.
        canvas.drawArc(bounds, -90f, 270f, false, paint)
    }
}
