/*
 * A radio-style player tab that fills the base music fragment's song list with random songs from
 * the presenter and lets the user page forward through them. If MusicPlayer already holds a
 * playlist with this tab's name, its songs and position are reused and the player is set up at
 * once. Otherwise songs are fetched, and the player is set up only on the first play/pause press.
 * Paging near the end of a long list fetches more songs. isLoading prevents overlapping fetches,
 * and isPlayerSetup decides whether play and play/pause go to the base class.
 */
package com.dalvivik.gaanapehchana.fragments

import android.view.View
import android.widget.ImageView
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.interfaces.GPRadioView
import com.dalvivik.gaanapehchana.models.response.PlayList
import com.dalvivik.gaanapehchana.presenter.GPRadioPresenter
import com.dalvivik.gaanapehchana.utility.EventUtils
import com.dalvivik.gaanapehchana.utility.MusicPlayer
import com.dalvivik.gaanapehchana.widget.CustomViewPager

class GPRadioFragment : BaseMusicFragment(), GPRadioView {

    private val presenter = GPRadioPresenter(this)
    /**
     * True while a next-page fetch is running, so that further page selections near the end start
     * no second request. It is reset after both empty and non-empty results.
     */
    private var isLoading = false
    /**
     * Stays false until the player is configured, either by reuse in setRadioPlayer or by the
     * first play/pause press. Until then, play() does nothing.
     */
    private var isPlayerSetup = false

    override fun showProgress() {
    }

    override fun hideProgress() {
    }

    override fun setRadioPlayer() {

        EventUtils.logTimeEvent("Most_time_spent_in_Tab")

        this.playListName = getString(R.string.kuch_bhi_sunao)

        // A matching name means MusicPlayer already plays this radio list, so its songs and
        // position are reused (0 when no position is known) instead of fetching new ones.
        if(this.playListName == MusicPlayer.playListName){
            songsList = MusicPlayer.playList
            position = MusicPlayer.songPosition ?: 0
            setData()
            isPlayerSetup = true
            setupPlayer()
        }else {
            getRandomSongs()
        }

    }

    override fun onPageSelected(position: Int) {
        // Only lists of more than 19 items load more. For example, with 20 items, selecting
        // position 15 or later (20 - 5) starts the next fetch.
        if (adapter.getCount() > 19) {
            if (position >= adapter.getCount() - 5 && !isLoading) {
                isLoading = true

                baseDisposable.add(presenter.getRandomSongsFromServer(user?.user_id ?: return)
                    .subscribe {

                        if (it.isEmpty()) {
                            isLoading = false
                            return@subscribe
                        }

                        // New songs go into both the backing list and the adapter. setupPlayer
                        // runs again only when the player is already set up, so that it picks up
                        // the longer list.
                        songsList!!.addAll(it)
                        adapter.updateData(it)

                        if(isPlayerSetup){
                            setupPlayer()
                        }

                        isLoading = false
                    })
            }
        }
    }

    private fun getRandomSongs() {
        baseDisposable.add(
            presenter.getRandomSongs(user?.user_id ?: return).subscribe {
                onResponse(it)
            }
        )
    }

    override fun onResponse(response: ArrayList<PlayList>) {
        // An empty response leaves the list and pager unchanged. Otherwise the songs are appended
        // in random order and shown through setData.
        if (response.isEmpty()) {
            return
        }

        if(songsList == null) {
            songsList = ArrayList()
        }

        songsList!!.addAll(response.shuffled())
        setData()
    }

    override fun setupViewPager() {
        super.setupViewPager()
        // Swiping is allowed only to the right, and the previous, repeat and shuffle icons are
        // hidden, so the radio only moves forward.
        view!!.findViewById<CustomViewPager>(R.id.viewPager)
            .setAllowedSwipeDirection(CustomViewPager.SwipeDirection.right)
        view!!.findViewById<ImageView>(R.id.previousIcon).visibility = View.INVISIBLE
        view!!.findViewById<ImageView>(R.id.repeatIcon).visibility = View.INVISIBLE
        view!!.findViewById<ImageView>(R.id.shuffleIcon).visibility = View.INVISIBLE
    }

    override fun playPauseSongs() {

        // The first press sets up the player instead of toggling it. Later presses use the base
        // play/pause.
        if(isPlayerSetup){
            super.playPauseSongs()
        }else{
            isPlayerSetup = true
            setupPlayer()
        }

    }

    override fun play() {
        if(isPlayerSetup){
            super.play()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            GPRadioFragment()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the subscriptions stops late responses from reaching this fragment after its
        // view is gone. The log call closes the tab timing started in setRadioPlayer.
        baseDisposable.clear()
        EventUtils.logGroupClickEvent("Most_time_spent_in_Tab","Tab","Radio")
    }

}
