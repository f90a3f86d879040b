/*
 * Handles a tap on the player screen's heart. It reads the pager's current page and gets that song
 * from PlayerPagerAdapter. If the song id is usable and the network is up, it opens
 * AddToPlayListDialog. When the dialog reports a playlist, it marks the song and records the page
 * in the activity's myPlayListSongs.
 */
package com.dalvivik.gaanapehchana.view

import android.view.View
import android.widget.ImageView
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.adapter.PlayerPagerAdapter
import com.dalvivik.gaanapehchana.fragments.dialogs.AddToPlayListDialog
import com.dalvivik.gaanapehchana.models.event.PlayListEvent
import com.dalvivik.gaanapehchana.rx.RxBus
import com.dalvivik.gaanapehchana.utility.showToast
import com.dalvivik.gaanapehchana.widget.CustomViewPager

/**
 * PlayerActivity's heart icon: adds the song on the current page to one of the user's playlists
 * and fills the heart once it is added.
 */
class FavoriteClickListener(private val activity: PlayerActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The tap is ignored if the pager is missing, its adapter is not a PlayerPagerAdapter, or
        // it has no song at this position.
        val pager = activity.findViewById<CustomViewPager>(R.id.viewPager) ?: return
        val position = pager.currentItem
        val song = (pager.adapter as? PlayerPagerAdapter)?.getSong(position) ?: return
        val songId = song.id
        when {
            songId.isNullOrBlank() -> activity.showToast(R.string.something_wrong_error)
            !activity.isNetworkAvailable() -> activity.showToast(R.string.connection_error)
            else -> AddToPlayListDialog.newInstance(songId) { _, playListId ->
                song.inMyPlaylist = true
                // position is the page read at tap time, before the dialog opened.
                activity.myPlayListSongs.add(position)
                (v as? ImageView)?.setImageResource(R.drawable.ic_favorite_black_24dp)
                // Publishes the playlist and song ids on RxBus so that other subscribers can mark
                // the song too.
                RxBus.publish(PlayListEvent(playListId, songId))
            }.show(activity.supportFragmentManager, "dialog")
        }
    }
}
