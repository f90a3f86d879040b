/*
 * Builds one equal-width title per page of the pager and keeps the selection in step both ways.
 * Tapping a title sets the pager's current item, and the pager's page-selected callback recolours
 * the titles.
 */
package com.dalvivik.gaanapehchana.widget

import android.content.Context
import android.graphics.Color
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A row of page titles for a ViewPager: tapping a title opens its page, and the current page's
 * title is highlighted.
 */
class SlidingTabStrip @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        LinearLayout(context, attrs) {

    fun setViewPager(pager: ViewPager) {
        // Removes earlier titles before rebuilding. With no adapter, the strip stays empty and no
        // listener is added.
        removeAllViews()
        val adapter = pager.adapter ?: return
        for (i in 0 until adapter.count) {
            addView(TextView(context).apply {
                text = adapter.getPageTitle(i)
                gravity = Gravity.CENTER
                setPadding(0, 24, 0, 24)
                setOnClickListener { pager.currentItem = i }
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        select(pager.currentItem)
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = select(position)
        })
    }

    private fun select(position: Int) {
        // The title at the selected index turns white and the rest light grey. A position outside
        // the range leaves every title grey.
        for (i in 0 until childCount) {
            (getChildAt(i) as TextView).setTextColor(if (i == position) Color.WHITE else Color.LTGRAY)
        }
    }
}
