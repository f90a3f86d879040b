/*
 * Shows the user's playlists and lets them create, open and delete playlists. On view creation,
 * the list is bound to an adapter and a list request is sent through the presenter. The onResponse
 * overrides then either fill the adapter or switch to the "create first playlist" layout. Creating
 * a playlist, inline or from the dialog, and deleting one also go through the presenter, and any
 * BaseResponse reply sends a fresh list request. The Disposable of each presenter call is kept in
 * one CompositeDisposable, which is cleared when the view is destroyed.
 */
package com.dalvivik.gaanapehchana.fragments.mymusic

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomSheetDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton

import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.adapter.MyPlayListAdapter
import com.dalvivik.gaanapehchana.fragments.dialogs.CreatePlayListDialog
import com.dalvivik.gaanapehchana.helper.DividerItemDecoration
import com.dalvivik.gaanapehchana.models.response.BaseResponse
import com.dalvivik.gaanapehchana.models.response.PublicPlaylist
import com.dalvivik.gaanapehchana.presenter.RadioPresenter
import com.dalvivik.gaanapehchana.utility.hideKeyboard
import com.dalvivik.gaanapehchana.utility.isNetworkAvailable
import com.dalvivik.gaanapehchana.utility.showToast
import com.dalvivik.gaanapehchana.widget.GradientTextView

import io.reactivex.disposables.CompositeDisposable

class MyPlayListFragment : BaseRadioFragment() {

    private val presenter = RadioPresenter(this)
    /**
     * The adapter starts with an empty list and holds the two row callbacks: onClickPlayList
     * receives the tapped item and onDeletePlayList receives a playlist id.
     */
    private val adapter = MyPlayListAdapter(ArrayList(), ::onClickPlayList, ::onDeletePlayList)
    /**
     * Collects the Disposable of each presenter call so pending requests can be cancelled
     * together, either in onDestroyView or just before a delete.
     */
    private val disposable = CompositeDisposable()

    companion object {
        @JvmStatic
        fun newInstance(): MyPlayListFragment {
            return MyPlayListFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_playlist, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setRecyclerView()
        setListener()
        // If user is null, a null id is passed on to the presenter unchanged.
        disposable.add(presenter.getMyPlayList(user?.user_id))
    }

    private fun setRecyclerView() {
        // view!! depends on this running from onViewCreated, after the layout is inflated; if it
        // ran earlier, it would throw.
        view!!.findViewById<RecyclerView>(R.id.myPlaylist).layoutManager = LinearLayoutManager(activity)
        view!!.findViewById<RecyclerView>(R.id.myPlaylist).adapter = adapter
        view!!.findViewById<RecyclerView>(R.id.myPlaylist).addItemDecoration(DividerItemDecoration(activity))
    }

    private fun setListener() {
        view!!.findViewById<GradientTextView>(R.id.createFirst).setOnClickListener {
            createFirstPlayList()
        }

        view!!.findViewById<GradientTextView>(R.id.createPlaylist).setOnClickListener {
            // The dialog receives the BaseResponse overload of onResponse as its callback, so a
            // playlist created there reloads this list.
            val dialog = CreatePlayListDialog.newInstance(::onResponse)
            dialog.show(activity?.supportFragmentManager, "dialog")
        }


        // ACTION_DOWN anywhere on the root hides the keyboard, and ACTION_UP is forwarded to
        // performClick. Returning false leaves the event unconsumed so child views still get it;
        // if activity is already gone, the listener returns false early.
        view!!.findViewById<ConstraintLayout>(R.id.rootContainer).setOnTouchListener { view, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> hideKeyboard(activity ?: return@setOnTouchListener false)
                MotionEvent.ACTION_UP -> view.performClick()
            }

            return@setOnTouchListener false
        }
    }

    private fun createFirstPlayList() {
        val playListTitle = view!!.findViewById<EditText>(R.id.title).text.toString()
        if (playListTitle.isBlank()) {
            activity?.showToast(R.string.enter_valid_title)
            return
        }
        // Private maps to 1 and anything else to 0. For example, with radioPrivate checked and the
        // title "Road trip", createPlayList receives ("Road trip", 1, user id).
        val privacy = if (view!!.findViewById<RadioButton>(R.id.radioPrivate).isChecked) 1 else 0
        disposable.add(presenter.createPlayList(playListTitle, privacy, user?.user_id))
    }

    /**
     * Instead of editing the adapter locally, every BaseResponse triggers a new list request.
     */
    override fun onResponse(response: BaseResponse) {
        disposable.add(presenter.getMyPlayList(user?.user_id))
        hideProgress()
    }

    override fun onResponse(response: ArrayList<PublicPlaylist>) {
        hideProgress()
        // An empty result shows the empty-state layout; otherwise the newPlayList layout is shown
        // and the items are handed to adapter.addAll.
        if (response.isEmpty()) {
            setViewState(true)
        } else {
            setViewState(false)
            adapter.addAll(response)
        }
    }

    override fun onNetworkError() {
        // This only reveals the error view; nothing in this fragment hides it again.
        view!!.findViewById<View>(R.id.connectionError).visibility = View.VISIBLE
    }

    /**
     * true selects the empty state, with firstPlayList and createFirst visible and newPlayList
     * gone; false reverses all three.
     */
    private fun setViewState(flag: Boolean) {
        if (flag) {
            view!!.findViewById<ConstraintLayout>(R.id.firstPlayList).visibility = View.VISIBLE
            view!!.findViewById<GradientTextView>(R.id.createFirst).visibility = View.VISIBLE
            view!!.findViewById<ConstraintLayout>(R.id.newPlayList).visibility = View.GONE
        } else {
            view!!.findViewById<ConstraintLayout>(R.id.firstPlayList).visibility = View.GONE
            view!!.findViewById<GradientTextView>(R.id.createFirst).visibility = View.GONE
            view!!.findViewById<ConstraintLayout>(R.id.newPlayList).visibility = View.VISIBLE
        }
    }

    private fun onClickPlayList(playList: PublicPlaylist) {
        // A playlist whose totalSongs is zero or negative is not opened, and the user gets a toast
        // instead.
        if (playList.totalSongs <= 0) {
            activity?.showToast(R.string.pls_add_songs)
            return
        }

        if (activity?.isNetworkAvailable() != true) {
            activity?.showToast(R.string.connection_error)
            return
        }

        loadFragment(PlayListSongsFragment.newInstance(playList.id, playList.radioName, true), "PlayListSongs")
    }

    private fun onDeletePlayList(playListId: String) {

        // The network is checked before the sheet is shown and again on tap, because connectivity
        // can change while the sheet is open.
        if (activity?.isNetworkAvailable() != true) {
            activity?.showToast(R.string.connection_error)
            return
        }
        val view = layoutInflater.inflate(R.layout.bottomsheet_myplaylist, null)
        val dialog = BottomSheetDialog(context ?: return)
        dialog.setContentView(view)
        dialog.setCancelable(true)

        view.findViewById<Button>(R.id.delete).setOnClickListener {
            val activity = activity ?: return@setOnClickListener
            if (!activity.isNetworkAvailable()) {
                activity.showToast(R.string.connection_error)
            } else {
                // clear() disposes every request still pending in the container, such as an
                // unfinished list load, before the delete request is added.
                disposable.clear()
                disposable.add(presenter.deletePlayList(playListId))
            }
            // The sheet is dismissed whether or not the delete was sent.
            dialog.dismiss()
        }
        dialog.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pending requests are disposed here, so they end together with the view.
        disposable.clear()
    }
}
