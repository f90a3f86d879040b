/*
 * Searches songs as the user types in a toolbar search view and lists the matches. Each non-blank
 * text change is pushed into querySubject, which the presenter subscribes to in onCreate together
 * with the user's id. That subscription is held in the CompositeDisposable and cleared in
 * onDestroy. Answers arrive in onResponse and fill the adapter, unless the text has become blank
 * meanwhile. Tapping a song opens HomeActivity with the list and position, and the more button
 * opens a bottom sheet offering song info.
 */
package com.dalvivik.gaanapehchana.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SearchView
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.dalvivik.gaanapehchana.BaseActivity
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.adapter.PlayListSongsAdapter
import com.dalvivik.gaanapehchana.fragments.dialogs.SongInfoDialog
import com.dalvivik.gaanapehchana.helper.DividerItemDecoration
import com.dalvivik.gaanapehchana.interfaces.RadioView
import com.dalvivik.gaanapehchana.models.response.PlayList
import com.dalvivik.gaanapehchana.models.response.RadioSearchResponse
import com.dalvivik.gaanapehchana.presenter.RadioPresenter
import com.dalvivik.gaanapehchana.utility.ErrorUtils
import com.dalvivik.gaanapehchana.utility.SessionManager
import com.dalvivik.gaanapehchana.utility.showToast

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

import kotlinx.android.synthetic.main.bottomsheet_playlist_option.*
import kotlinx.android.synthetic.main.fragment_radio_search.*

class RadioSearchActivity : BaseActivity(), RadioView, SearchView.OnQueryTextListener {


    private val presenter = RadioPresenter(this)
    private val disposable = CompositeDisposable()
    private val querySubject: PublishSubject<String> = PublishSubject.create()
    // Latest text, read in onResponse to drop answers that arrive after the box was cleared.
    private var searchQuery: String = ""

    // Starts with an empty list; the two method references handle taps on a song and on its more
    // option.
    private val adapter by lazy {
        PlayListSongsAdapter(this, ArrayList(), this::onSongsClickListener, this::performMoreOption)
    }

    override fun hideProgress() {
    }

    override fun showProgress() {
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_radio_search)
        setupToolbar()
        setRecycleView()
        // If the stored user has no user_id, no subscription is made and typing never reaches the
        // presenter.
        SessionManager.getUser(this).user_id?.let {
            disposable.add(presenter.searchQuery(querySubject, it))
        }
    }

    private fun setRecycleView() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(DividerItemDecoration(this))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        val menuItem = menu.findItem(R.id.action_filter_search)
        val searchView = menuItem.actionView as SearchView
        searchView.setIconifiedByDefault(false)
        searchView.setOnQueryTextListener(this)
        // Not iconified and, below, expanded at once, so the search field is open as soon as the
        // screen appears.
        searchView.isIconified = false
        searchView.queryHint = getString(R.string.search_song_movie)
        val editTextView = searchView.findViewById<View>(R.id.search_src_text)
        (editTextView as? SearchView.SearchAutoComplete)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        menuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                return true
            }

            // Collapsing the search closes the screen; returning false keeps the item from
            // collapsing while the activity finishes.
            override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                finish()
                return false
            }
        })
        menuItem.expandActionView()
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val menuItem = menu.findItem(R.id.action_filter_search)
        menuItem.isVisible = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // A submit is handled like a text change; a null query becomes "" and so clears the list.
        onQueryTextChange(query ?: "")
        return true
    }

    override fun onQueryTextChange(newText: String): Boolean {
        searchQuery = newText
        // Blank text, such as "" or "  ", clears the list instead of sending a query.
        if (newText.isBlank()) {
            adapter.clear()
        } else {
            querySubject.onNext(newText)
        }
        return true
    }

    override fun onResponse(response: RadioSearchResponse) {
        hideProgress()
        if (searchQuery.isBlank()) return
        // Only error code 0 adds data; any other code leaves the list as it is.
        if (response.error == 0) {
            adapter.addAll(response.data)
        }
    }

    override fun onError(throwable: Throwable) {
        hideProgress()
        val error = ErrorUtils.parseErrorResponse(throwable)
        // Falls back to a generic message when the error cannot be parsed or has no message.
        val message = error?.message ?: getString(R.string.something_wrong_error)
        showToast(message)
    }

    private fun onSongsClickListener(position: Int, list: ArrayList<PlayList>) {
        // HomeActivity receives the chosen index under "position" and the whole result list under
        // "songList".
        val intent = Intent()
        intent.putExtra("position", position)
        intent.putExtra("songList", list)
        intent.setClass(this, HomeActivity::class.java)
        startActivityForResult(intent, Activity.RESULT_OK)
    }

    private fun performMoreOption(info: PlayList, position: Int) {
        val view = layoutInflater.inflate(R.layout.bottomsheet_playlist_option, null)
        val dialog = BottomSheetDialog(this)
        dialog.setContentView(view)
        dialog.setCancelable(true)

        dialog.viewInfo.setOnClickListener {
            SongInfoDialog.newInstance(info)
                    .show(supportFragmentManager, "dialog")
            dialog.dismiss()
        }

        // Search results offer only the info action, so the delete row is hidden.
        dialog.delete.visibility = View.GONE

        dialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes the search subscription, so no results are delivered to the destroyed
        // activity.
        disposable.clear()
    }

}
