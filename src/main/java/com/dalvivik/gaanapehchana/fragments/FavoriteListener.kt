package com.dalvivik.gaanapehchana.fragments

import android.view.View
import android.widget.ImageView
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.adapter.PlayerPagerAdapter
import com.dalvivik.gaanapehchana.fragments.dialogs.AddToPlayListDialog
import com.dalvivik.gaanapehchana.models.event.PlayListEvent
import com.dalvivik.gaanapehchana.rx.RxBus
import com.dalvivik.gaanapehchana.utility.isNetworkAvailable
import com.dalvivik.gaanapehchana.utility.showToast
import com.dalvivik.gaanapehchana.widget.CustomViewPager

/**
 * The player's heart icon: adds the song on the current page to one of the user's playlists and
 * fills the heart once it is added.
 */
class FavoriteListener(private val fragment: BaseMusicFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        val activity = fragment.activity ?: return
        val pager = fragment.view?.findViewById<CustomViewPager>(R.id.viewPager) ?: return
        val position = pager.currentItem
        val song = (pager.adapter as? PlayerPagerAdapter)?.getSong(position) ?: return
        val songId = song.id
        when {
            songId.isNullOrBlank() -> activity.showToast(R.string.something_wrong_error)
            !isNetworkAvailable(activity) -> activity.showToast(R.string.connection_error)
            else -> AddToPlayListDialog.newInstance(songId) { _, playListId ->
                song.inMyPlaylist = true
                fragment.myPlayListSongs.add(position)
                (v as? ImageView)?.setImageResource(R.drawable.ic_favorite_black_24dp)
                // Lets open song lists mark the song as added too.
                RxBus.publish(PlayListEvent(playListId, songId))
            }.show(activity.supportFragmentManager, "dialog")
        }
    }
}
