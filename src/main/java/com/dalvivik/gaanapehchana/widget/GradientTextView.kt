/*
 * Paints the text with a horizontal gradient that runs from blue_start_color at the left edge to
 * purple at the right. The shader is rebuilt from the width whenever the size changes.
 */
package com.dalvivik.gaanapehchana.widget

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import com.dalvivik.gaanapehchana.R

/**
 * Text painted with a left-to-right gradient from blue_start_color to purple.
 */
class GradientTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppCompatTextView(context, attrs) {

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The gradient spans exactly the view width. CLAMP repeats the edge colours past either
        // end, so text beyond the width keeps the end colour.
        paint.shader = LinearGradient(
                0f, 0f, w.toFloat(), 0f,
                ContextCompat.getColor(context, R.color.blue_start_color),
                ContextCompat.getColor(context, R.color.purple),
                Shader.TileMode.CLAMP
        )
    }
}
