/*
 * Hosts a tabbed music screen that puts one of three child list fragments into R.id.container and
 * marks the chosen tab by raising its elevation. It also shows a small player in
 * R.id.playerContainer whenever the music service has current audio. Because the instance is
 * retained, currentFragment survives configuration changes, and onViewCreated reloads that
 * fragment and raises the matching tab; on a fresh start All Songs is the default. Every tab swap
 * goes through loadChildFragment, so currentFragment always matches what was last committed.
 * Analytics events bracket the time spent on this screen, from view creation to view destruction.
 */
package com.dalvivik.gaanapehchana.fragments.mymusic

import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.fragments.BaseFragment
import com.dalvivik.gaanapehchana.fragments.RadioSearchFragment
import com.dalvivik.gaanapehchana.utility.EventUtils
import com.dalvivik.gaanapehchana.utility.MusicPlayer
import com.dalvivik.gaanapehchana.utility.dp2px
import com.dalvivik.gaanapehchana.widget.GradientTextView

class MyMusicFragment : BaseFragment() {
    /**
     * Last fragment passed to loadChildFragment. It is null until the first tab loads and is kept
     * across recreation by retainInstance.
     */
    private var currentFragment: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this fragment object, and with it currentFragment, alive across configuration
        // changes.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activity_radio, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventUtils.logTimeEvent("Most_time_spent_in_Tab")
        setListener()
        if (currentFragment != null) {
            // Retained instance: show the previously selected tab again
            loadChildFragment(currentFragment!!, currentFragment!!.tag ?: "")
            // The saved tag decides which tab button is raised. A tag outside these three leaves
            // every tab flat.
            when (currentFragment!!.tag) {
                "All Songs" -> addElevation(view.findViewById(R.id.allSongs))
                "MyPlayList" -> addElevation(view.findViewById(R.id.myPlaylist))
                "PublicPlayList" -> addElevation(view.findViewById(R.id.publicPlaylist))
            }
        } else {
            // First creation: All Songs becomes the default tab and is logged as if it had been
            // clicked.
            loadChildFragment(AllSongsFragment.newInstance(),"All Songs")
            addElevation(view.findViewById(R.id.allSongs))
            EventUtils.logGroupClickEvent("Most_selected", "My_Music", "All Songs")
        }
        view.findViewById<ImageButton>(R.id.backIcon).visibility = View.INVISIBLE
    }

    override fun onResume() {
        super.onResume()
        loadPlayerFragment()
        // The title is set on every resume because the shared activity_radio layout is reused
        // here.
        view!!.findViewById<TextView>(R.id.radioTitle).text = getString(R.string.my_music)
    }

    private fun setListener() {
        view!!.findViewById<ImageButton>(R.id.searchIcon).setOnClickListener {
            EventUtils.logClickEvent("My_Music_Search")
          // Search opens through loadFragment in the activity's fragment manager, so it replaces
          // this whole screen rather than a tab.
          loadFragment(RadioSearchFragment(), "RadioSearchFragment")
        }
        view!!.findViewById<GradientTextView>(R.id.allSongs).setOnClickListener {
            resetElevation()
            // All Songs is reloaded only when no visible fragment has that tag, so tapping the tab
            // already shown does not recreate it. The other two tabs reload on every tap.
            childFragmentManager.findFragmentByTag("All Songs").let { fragment: Fragment? ->
                if (fragment == null || !fragment.isVisible) {
                    loadChildFragment(AllSongsFragment.newInstance(), "All Songs")
                }
            }
            EventUtils.logGroupClickEvent("Most_selected", "My_Music", "All Songs")
            addElevation(it)
        }

        view!!.findViewById<GradientTextView>(R.id.myPlaylist).setOnClickListener {
            resetElevation()
            loadChildFragment(MyPlayListFragment(), "MyPlayList")
            EventUtils.logGroupClickEvent("Most_selected", "My_Music", "My playlist")
            addElevation(it)
        }

        view!!.findViewById<GradientTextView>(R.id.publicPlaylist).setOnClickListener {
            resetElevation()
            loadChildFragment(PublicPlayList.newInstance(), "PublicPlayList")
            EventUtils.logGroupClickEvent("Most_selected", "My_Music", "Public Playlist")
            addElevation(it)
        }
    }

    fun loadChildFragment(fragment: Fragment, tag: String) {
        // Recorded before the commit, so the retained field is updated even if the transaction
        // runs later.
        currentFragment = fragment
        childFragmentManager.beginTransaction()
            .replace(R.id.container, fragment, tag)
            .apply { addToBackStack(null) }
            .commitAllowingStateLoss()
    }

    override fun loadFragment(fragment: Fragment, tag: String, addToBackStack: Boolean) {
        // Uses the activity's manager, not childFragmentManager. The back stack entry is added
        // only when addToBackStack is true.
        activity?.supportFragmentManager?.beginTransaction()
            ?.replace(
                R.id.container,
                fragment, tag
            )?.apply { if (addToBackStack) addToBackStack(null) }
            ?.commitAllowingStateLoss()
    }

    private fun loadPlayerFragment() {
        // The player is added only when the service exists and has current audio. Otherwise an
        // existing player is left as it is.
        if (MusicPlayer.mService?.currentAudio != null) {
            childFragmentManager.findFragmentByTag("SmallPlayer").let { fragment: Fragment? ->
                if (fragment == null || !fragment.isVisible) {
                    childFragmentManager.beginTransaction().replace(
                        R.id.playerContainer,
                        SmallPlayerFragment.newInstance(), "SmallPlayer"
                    ).commitAllowingStateLoss()
                }
            }

        }
    }

    private fun resetElevation() {
        // View elevation exists only from Lollipop on, so older devices get no tab highlight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view!!.findViewById<GradientTextView>(R.id.allSongs).elevation = 0.0f
            view!!.findViewById<GradientTextView>(R.id.myPlaylist).elevation = 0.0f
            view!!.findViewById<GradientTextView>(R.id.publicPlaylist).elevation = 0.0f
        }
    }

    private fun addElevation(view: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 20 dp is converted to pixels with dp2px, so the lift looks the same on any screen
            // density.
            view.elevation = dp2px(20).toFloat()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Logs under the same name that onViewCreated started timing with logTimeEvent.
        EventUtils.logGroupClickEvent("Most_time_spent_in_Tab", "Tab", "MyMusic")
    }
}
