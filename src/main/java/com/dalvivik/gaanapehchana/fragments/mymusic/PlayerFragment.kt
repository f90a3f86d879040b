/*
 * Plays the songs of a playlist handed over from PlayListSongsFragment, reusing the player built
 * by BaseMusicFragment. onCreate sets the player type to MUSIC and copies the playlist id, name,
 * start position, ownership flag and song list from the arguments into the base fragment's state.
 * setupViewPager adds a peeking page layout and shows the back icon, and setData runs the base
 * data setup before calling setupPlayer.
 */
package com.dalvivik.gaanapehchana.fragments.mymusic

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ImageButton
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.enums.PlayerType
import com.dalvivik.gaanapehchana.fragments.BaseMusicFragment
import com.dalvivik.gaanapehchana.models.response.PlayList
import com.dalvivik.gaanapehchana.services.MusicService
import com.dalvivik.gaanapehchana.widget.CustomViewPager

/**
 * Purpose : to play the songs of a playlist
 */

class PlayerFragment : BaseMusicFragment(), MusicService.PlayerServiceListener {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        playerType = PlayerType.MUSIC
        arguments?.run {
            playListId = getString("playListId") ?: ""
            playListName = getString("playListName") ?: getString(R.string.dalvivik_radio)
            // Index within songsList of the song to start at; 0 when the key is absent.
            position = getInt("position", 0)
            isMyPlayList = getBoolean("isMyPlayList", false)
            songsList = getParcelableArrayList("songList")
        }
    }


    override fun setupViewPager() {
        super.setupViewPager()

        //setup viewpager
        val ghostSpace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                80f, resources.displayMetrics).toInt()
        // view!! relies on this running only while the fragment's view exists.
        val viewPager = view!!.findViewById<CustomViewPager>(R.id.viewPager)
        viewPager.pageMargin = -ghostSpace
        viewPager.clipToPadding = false
        view!!.findViewById<ImageButton>(R.id.backIcon).visibility = View.VISIBLE
    }

    override fun setData() {
        super.setData()
        setupPlayer()
    }

    companion object {
        fun newInstance(plName: String, plId: String, position: Int,
                        list: ArrayList<PlayList>, isMyPlayList: Boolean) = PlayerFragment().apply {
            arguments = Bundle().apply {
                putString("playListName", plName)
                putString("playListId", plId)
                putInt("position", position)
                putBoolean("isMyPlayList", isMyPlayList)
                putParcelableArrayList("songList", list)
            }
        }
    }

}
