/*
 * Spaces the items of a linear list along the list's axis. Every item gets space after it, and the
 * first item gets space before it as well, so both ends and each gap have the same width.
 */
package com.dalvivik.gaanapehchana.helper

import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * A gap of space px between the items of a linear list, along its orientation.
 */
class SpaceItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val first = parent.getChildAdapterPosition(view) == 0
        // Any layout manager that is not a horizontal LinearLayoutManager takes the vertical
        // branch.
        if ((parent.layoutManager as? LinearLayoutManager)?.orientation == LinearLayoutManager.HORIZONTAL) {
            if (first) outRect.left = space
            outRect.right = space
        } else {
            if (first) outRect.top = space
            outRect.bottom = space
        }
    }
}
