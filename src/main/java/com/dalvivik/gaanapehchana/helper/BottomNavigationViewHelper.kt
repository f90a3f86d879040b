/*
 * Turns off the shifting layout of a support-library bottom navigation bar. It sets a private
 * boolean on the bar's inner menu view through reflection, then updates each item view. It also
 * clears the icon tint first. If the field is missing or cannot be written, it logs the problem
 * instead of throwing.
 */
package com.dalvivik.gaanapehchana.helper

import android.annotation.SuppressLint
import android.support.design.internal.BottomNavigationItemView
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.util.Log

object BottomNavigationViewHelper {
    @SuppressLint("RestrictedApi")
    fun removeShiftMode(view: BottomNavigationView) {

        // Clearing the tint list stops the bar from tinting the item icons.
        view.itemIconTintList = null

        // The first child is assumed to be the menu view, and a ClassCastException from this cast
        // is not caught below.
        val menuView = view.getChildAt(0) as BottomNavigationMenuView
        try {
            val shiftingMode = menuView.javaClass.getDeclaredField("mShiftingMode")
            shiftingMode.isAccessible = true
            shiftingMode.setBoolean(menuView, false)
            shiftingMode.isAccessible = false
            for (i in 0 until menuView.childCount) {
                val item = menuView.getChildAt(i) as BottomNavigationItemView
                item.setShiftingMode(false)
                // set once again checked value, so view will be updated
                item.setChecked(item.itemData.isChecked)
            }
        } catch (e: NoSuchFieldException) {
            Log.e("BottomNav", "Unable to get shift mode field", e)
        } catch (e: IllegalAccessException) {
            Log.e("BottomNav", "Unable to change value of shift mode", e)
        }
    }
}
