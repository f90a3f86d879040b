package com.dalvivik.gaanapehchana.adapter

import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.view.ViewGroup
import com.dalvivik.gaanapehchana.fragments.mymusic.PlayerViewFragment
import com.dalvivik.gaanapehchana.models.response.PlayList

/**
 * The list is held by reference and changed in place by addAll and updateData.
 */
class PlayerPagerAdapter(fm: FragmentManager,private val list:ArrayList<PlayList>): FragmentStatePagerAdapter(fm) {

    var currentFragment: PlayerViewFragment? = null
    /**
     * Every page gets a new fragment built from the song at that position, and saved page states
     * are dropped in saveState.
     */
    override fun getItem(position: Int): PlayerViewFragment {
        return PlayerViewFragment.newInstance(list[position])
    }

    override fun getCount(): Int {
        return list.size
    }

    fun getSong(position: Int): PlayList? {
       return list.getOrNull(position)
    }
    fun addAll(songsList: List<PlayList>) {
       list.clear()
        list.addAll(songsList)
        notifyDataSetChanged()
    }
    /**
     * Appends instead of replacing, unlike addAll, so existing pages keep their positions.
     */
    fun updateData(songsList: List<PlayList>) {
        list.addAll(songsList)
        notifyDataSetChanged()
    }

    // Pages are built again from the list as it is now, so none keeps a song that has moved.
    override fun getItemPosition(obj: Any): Int = POSITION_NONE

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any?) {
        // Remembers the page last made primary so callers can reach the visible fragment. The
        // nullable cast tolerates a null obj.
        if (currentFragment != obj) {
            currentFragment = obj as PlayerViewFragment?
        }
        super.setPrimaryItem(container, position, obj)
    }

    override fun saveState(): Parcelable? {
        val bundle = super.saveState() as Bundle?
        bundle?.putParcelableArray("states", null) // Never maintain any states from the base class, just null it out

        return bundle
    }
}
