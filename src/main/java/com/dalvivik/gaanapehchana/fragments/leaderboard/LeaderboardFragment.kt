/*
 * Shows the leaderboard for one game type as three swipeable tabs, each holding a ScoreFragment
 * for a different scoring period. newInstance stores the GameType in the arguments under "game",
 * and onCreate reads it back before any view exists. The inner pager adapter reads that field each
 * time it builds a page, so the arguments must be set before the fragment is created.
 */
package com.dalvivik.gaanapehchana.fragments.leaderboard

import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.enums.GameType
import com.dalvivik.gaanapehchana.enums.ScoreType
import com.dalvivik.gaanapehchana.fragments.BaseFragment
import kotlinx.android.synthetic.main.fragment_master_leaderbord.*

class LeaderboardFragment : BaseFragment() {

    private var gameType : GameType = GameType.NONE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast is non-null, so arguments without a "game" entry make it throw; create the
        // fragment through newInstance.
        gameType = arguments?.getSerializable("game") as GameType
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_master_leaderbord, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViewPager()
    }

    private fun setupViewPager() {
        // With only three pages, a limit of 3 keeps every tab's fragment alive once built, so
        // switching tabs does not rebuild scores.
        viewPager.offscreenPageLimit = 3
        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        viewPager.adapter = MyPagerAdapter(childFragmentManager)
        tabs.setViewPager(viewPager)
    }

    // Declared inner so getItem can read the outer gameType.
    inner class MyPagerAdapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {
        private val tabTitles = arrayOf("7 Days", "Month", "All Time")
        /**
         * Parallel to tabTitles by index: position 0 gives "7 Days" with WEEKLY, and 2 gives "All
         * Time" with LIFE_TIME; pageCount must match both lengths or lookups go out of bounds.
         */
        private val scoreType = arrayOf(ScoreType.WEEKLY, ScoreType.MONTHLY, ScoreType.LIFE_TIME)
        private val pageCount = 3

        override fun getCount(): Int {
            return pageCount
        }

        override fun getItem(position: Int): ScoreFragment {
            return ScoreFragment.newInstance(gameType, scoreType[position])
        }

        override fun getPageTitle(position: Int): String {
            return tabTitles[position]
        }

    }

    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment LeaderboardFragment.
         */
        @JvmStatic
        fun newInstance(gameType: GameType): LeaderboardFragment {
            val fragment = LeaderboardFragment()
            val bundle = Bundle()
            bundle.putSerializable("game", gameType)
            fragment.arguments = bundle
            return fragment
        }
    }

}
