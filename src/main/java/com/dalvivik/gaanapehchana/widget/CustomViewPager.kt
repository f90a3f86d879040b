package com.dalvivik.gaanapehchana.widget

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * A ViewPager that can limit user swipes to one direction. "right" lets the user move on to the
 * page on the right (finger moving left) only, "left" the reverse; "none" blocks all swipes.
 * Pages set from code are never blocked.
 */
class CustomViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        ViewPager(context, attrs) {

    enum class SwipeDirection { all, left, right, none }

    private var direction = SwipeDirection.all
    private var downX = 0f

    fun setAllowedSwipeDirection(direction: SwipeDirection) {
        this.direction = direction
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
            isSwipeAllowed(ev) && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean =
            isSwipeAllowed(ev) && super.onTouchEvent(ev)

    private fun isSwipeAllowed(ev: MotionEvent): Boolean {
        when (direction) {
            SwipeDirection.all -> return true
            SwipeDirection.none -> return false
            else -> Unit
        }
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> downX = ev.x
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.x - downX
                if (dx > 0 && direction == SwipeDirection.right) return false
                if (dx < 0 && direction == SwipeDirection.left) return false
            }
        }
        return true
    }
}
