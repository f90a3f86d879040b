/*
 * Lists public playlists fetched through RadioPresenter and opens the songs of whichever one is
 * tapped. The fetch starts in onCreate, keyed on the user id, and its disposable goes into
 * baseDisposable, which is cleared in onDestroy. Results arrive through the RadioView callbacks,
 * which hide the progress bar and hand the rows to the adapter. The first inflated view is kept in
 * currentView and returned whenever onCreateView runs again, so the list is set up only once and
 * the adapter keeps its rows.
 */
package com.dalvivik.gaanapehchana.fragments.mymusic

import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.adapter.PublicPlayListAdapter
import com.dalvivik.gaanapehchana.interfaces.RadioView
import com.dalvivik.gaanapehchana.models.response.PublicPlaylist
import com.dalvivik.gaanapehchana.presenter.RadioPresenter
import com.dalvivik.gaanapehchana.utility.isNetworkAvailable
import com.dalvivik.gaanapehchana.utility.showToast

class PublicPlayList : BaseRadioFragment(), RadioView {

    companion object {
        @JvmStatic
        fun newInstance() = PublicPlayList()
    }

    private var currentView: View? = null
    private val presenter: RadioPresenter = RadioPresenter(this)
    /**
     * The adapter is created with the fragment rather than with the view, so it survives view
     * recreation. Taps go to onClickPlayList.
     */
    private val adapter: PublicPlayListAdapter = PublicPlayListAdapter(arrayListOf(), ::onClickPlayList)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        baseDisposable.add(presenter.getPublicPlayList(user?.user_id))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return if (currentView == null)
            inflater.inflate(R.layout.fragment_public_playlist, container, false)
        else currentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This guard runs the list set-up only for the first view. A reused currentView already
        // has its adapter and layout manager.
        if (currentView == null) {
            currentView = view
            view.findViewById<RecyclerView>(R.id.publicPlaylist).adapter = adapter
            view.findViewById<RecyclerView>(R.id.publicPlaylist).layoutManager = LinearLayoutManager(activity)
            // With nested scrolling off, the list does not pass its scroll gestures to an
            // enclosing scrolling parent.
            ViewCompat.setNestedScrollingEnabled(view.findViewById<RecyclerView>(R.id.publicPlaylist), false)
        }
    }

    override fun showProgress() {
        view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
    }

    /**
     * hideProgress looks up the view with a null check, so a response that arrives before the view
     * exists still reaches the adapter, which is attached later.
     */
    override fun onResponse(response: ArrayList<PublicPlaylist>) {
        hideProgress()
        adapter.addAll(response)
    }

    /**
     * Only the error view is shown. The progress bar is left as it is.
     */
    override fun onNetworkError() {
        view?.findViewById<View>(R.id.connectionError)?.visibility = View.VISIBLE
    }

    /**
     * With no connection, only a toast appears. Otherwise the songs screen opens under the tag
     * "PlayListSongs", the same tag SmallPlayerFragment looks up.
     */
    private fun onClickPlayList(playList: PublicPlaylist) {
        activity?.let { activity ->
            if (!activity.isNetworkAvailable()) {
                activity.showToast(R.string.connection_error)
            } else
                loadFragment(PlayListSongsFragment.newInstance(playList.id, playList.radioName), "PlayListSongs")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing here rather than in onDestroyView keeps the request alive while only the view
        // is torn down.
        baseDisposable.clear()
    }
}
