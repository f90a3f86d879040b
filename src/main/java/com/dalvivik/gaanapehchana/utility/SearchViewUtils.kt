/*
 * Drives a search toolbar whose search item opens a SearchView and whose closing hides the
 * toolbar. setSearchToolbar wires the navigation click and the item's expand and collapse:
 * expanding passes true to listener, while collapsing passes false and hides the toolbar, with a
 * circular animation on API 21 and up or by setting it GONE below that. initSearchView styles the
 * SearchView and sends every query change or submit to searchListener. setSearchToolbar must run
 * first, since it stores the menu that initSearchView reads.
 */
package com.dalvivik.gaanapehchana.utility

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewAnimationUtils
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import com.dalvivik.gaanapehchana.R

/**
 * listener gets true when the search item expands and false when it collapses.
 */
public class SearchViewUtils(val activity: Activity, val listener: (Boolean) -> Unit) {

    fun setSearchToolbar(searchToolbar: Toolbar) {
        searchToolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (Build.VERSION.SDK_INT >= 21) {
                    // The arguments mean one button in from the right, an overflow button present,
                    // and hide rather than show.
                    circleReveal(searchToolbar, 1, true, false)
                } else
                    searchToolbar.visibility = View.GONE
            }

        })
        searchMenu = searchToolbar.menu
        itemSearch = searchMenu?.findItem(R.id.action_filter_search)
        itemSearch?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                listener.invoke(true)
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                if (Build.VERSION.SDK_INT >= 21) {
                    circleReveal(searchToolbar, 1, true, false);
                } else
                    searchToolbar.visibility = View.GONE
                listener.invoke(false)
                return true
            }

        })
        // The menu must hold action_filter_search with a SearchView as its action view, or the
        // lookup or the cast in initSearchView throws.
        initSearchView(searchMenu!!)
    }

    internal var itemSearch: MenuItem? = null
    /**
     * While this is null, queries are only logged.
     */
    internal var searchListener: ((String) -> Unit)? = null

    private var searchMenu: Menu? = null

    private fun initSearchView(search_menu: Menu) {
        val item = search_menu.findItem(R.id.action_filter_search)
        val searchView = item.actionView as SearchView
        searchView.setSubmitButtonEnabled(false)
        searchView.findViewById<EditText>(R.id.search_src_text).hint="Search.."
        searchView.findViewById<EditText>(R.id.search_src_text).setHintTextColor(Color.DKGRAY)
        searchView.findViewById<EditText>(R.id.search_src_text).setTextColor(ContextCompat.getColor(
            activity,R.color.colorPrimary))
        val searchText = searchView.findViewById<View>(R.id.search_src_text) as AutoCompleteTextView
        // swap the cursor drawable through the private TextView field
        try
        {
            // The cursor drawable is set by reflection on a private TextView field; if the field
            // is missing, the error is printed and the default cursor stays.
            val declaredField = TextView::class.java.getDeclaredField("mCursorDrawableRes");
            declaredField.isAccessible = true;
            declaredField.set(searchText, R.drawable.search_cursor)
        }
        catch (exception: Exception) {
            exception.printStackTrace()
        }

        // Change and submit both go through onQuerySearch, so the listener sees each keystroke;
        // submit also clears focus.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextChange(newText: String): Boolean {
                onQuerySearch(newText)
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                onQuerySearch(query)
                searchView.clearFocus()
                return true
            }

            fun onQuerySearch(query: String) {
                searchListener?.invoke(query)
                Log.i("query", "" + query)
            }
        })
    }

    @SuppressLint("PrivateResource")
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun circleReveal(
        myView: View,
        posFromRight: Int,
        containsOverflow: Boolean,
        isShow: Boolean
    ) {
        var width = myView.width

        if (posFromRight > 0)
            // Kotlin precedence gives width -= (p*d - d/2), where d is the button minimum width.
            // So p=1 moves the centre half a button in; for example, with d=48, width 1080 becomes
            // 1056.
            width -= posFromRight * activity.resources.getDimensionPixelSize(R.dimen.abc_action_button_min_width_material) -
                    activity.resources.getDimensionPixelSize(R.dimen.abc_action_button_min_width_material) / 2
        if (containsOverflow)
            // With an overflow width of 36, the 1056 becomes 1020, which is the centre x and also
            // the full radius.
            width -= activity.resources.getDimensionPixelSize(R.dimen.abc_action_button_min_width_overflow_material)

        val cx = width
        val cy = myView.height / 2

        val anim: Animator
        if (isShow)
            anim = ViewAnimationUtils.createCircularReveal(
                myView,
                cx,
                cy,
                0f,
                width.toFloat()
            )
        else
            anim = ViewAnimationUtils.createCircularReveal(
                myView,
                cx,
                cy,
                width.toFloat(),
                0f
            )

        // The duration is in milliseconds.
        anim.duration = 220

        // make the view invisible when the animation is done
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                // Only the hide path sets GONE, and only after the shrink ends, so the animation
                // stays visible while it runs.
                if (!isShow) {
                    super.onAnimationEnd(animation)
                    myView.visibility = View.GONE

                }
            }
        })

        // make the view visible
        if (isShow)
            // Showing sets VISIBLE before start, so the growing circle is drawn from radius 0.
            myView.visibility = View.VISIBLE

        // start the animation
        anim.start()
    }
}
