/*
 * Adds row separators to a vertical RecyclerView. getItemOffsets reserves room below each row
 * equal to the divider's intrinsic height. onDraw paints the drawable into that room, spanning the
 * list's width inside its left and right padding. Both use isLast, so the final adapter item gets
 * neither space nor a line. With a null context or no drawable, nothing is drawn or reserved.
 */
package com.dalvivik.gaanapehchana.helper

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import com.dalvivik.gaanapehchana.R

/**
 * Draws the divider drawable (by default R.drawable.line_divider) under every row but the last.
 */
class DividerItemDecoration(context: Context?, @DrawableRes dividerRes: Int = R.drawable.line_divider) :
        RecyclerView.ItemDecoration() {

    private val divider: Drawable? = context?.let { ContextCompat.getDrawable(it, dividerRes) }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val drawable = divider ?: return
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (isLast(child, parent)) continue
            // The line starts just below the child's bottom margin, so it fills the space that
            // getItemOffsets reserved.
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin
            drawable.setBounds(left, top, right, top + drawable.intrinsicHeight)
            drawable.draw(c)
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, if (isLast(view, parent)) 0 else divider?.intrinsicHeight ?: 0)
    }

    private fun isLast(view: View, parent: RecyclerView): Boolean =
            parent.getChildAdapterPosition(view) == (parent.adapter?.itemCount ?: 0) - 1
}
