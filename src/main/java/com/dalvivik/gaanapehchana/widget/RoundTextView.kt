package com.dalvivik.gaanapehchana.widget

import android.content.Context
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import com.dalvivik.gaanapehchana.R

/**
 * A pill-shaped text button: the view is clipped to a rounded rectangle whose radius is half its
 * height. Without a background it gets a solid colorPrimary one.
 */
class RoundTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppCompatTextView(context, attrs) {

    init {
        if (background == null) {
            background = GradientDrawable().apply { setColor(ContextCompat.getColor(context, R.color.colorPrimary)) }
        }
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, view.height / 2f)
            }
        }
        clipToOutline = true
    }
}
