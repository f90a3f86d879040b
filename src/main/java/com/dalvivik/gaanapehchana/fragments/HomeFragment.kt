/*
 * Shows the home screen: a ViewPager of three game cards, the user's name, profile picture and
 * lifetime total score. Pager positions 0, 1 and 2 stand for TMK, BBG and ASN throughout the file.
 * Selecting a page stores its position in currentItem and restyles the leaderboard and how-to-play
 * buttons from bgArray. Clicking a card or calling playGame opens that game: TMK loads a list
 * fragment, and the others open DecadesActivity. Each onResume refreshes the name and reads the
 * total score once from Firebase.
 */
package com.dalvivik.gaanapehchana.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.adapter.GamesPagerAdapter
import com.dalvivik.gaanapehchana.enums.GameType
import com.dalvivik.gaanapehchana.firebasehelper.FirebaseNodeRef
import com.dalvivik.gaanapehchana.firebasehelper.model.GameInfo
import com.dalvivik.gaanapehchana.helper.ZoomOutPageTransformer
import com.dalvivik.gaanapehchana.utility.EventUtils
import com.dalvivik.gaanapehchana.utility.SessionManager
import com.dalvivik.gaanapehchana.utility.loadCircleImage
import com.dalvivik.gaanapehchana.view.DecadesActivity
import com.dalvivik.gaanapehchana.view.HowToPlayActivity
import com.dalvivik.gaanapehchana.view.LeaderboardActivity
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.android.synthetic.main.fragment_home.*

class HomeFragment : BaseFragment() {

    // This array is indexed by pager position, so changeBackgroundColor only works for positions 0
    // to 2. Any later page would fall outside the array.
    private val bgArray = intArrayOf(
        R.drawable.rect_gradient_radius_20dp_tmk,
        R.drawable.rect_gradient_radius_20dp_bbg,
        R.drawable.rect_gradient_radius_20dp_aursunao
    )
    // The last position passed to changeBackgroundColor. The how-to-play button uses it to choose
    // which game's instructions to open.
    private var currentItem: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        EventUtils.logTimeEvent("Most_time_spent_in_Tab")

        setupViewPager()
        setListener()
        profilePicView.loadCircleImage(SessionManager.getUser(context)?.pic)
    }

    override fun onResume() {
        super.onResume()
        setTotalScore()
        userName.text = SessionManager.getUser(context)?.fullName ?: ""
    }

    private fun setupViewPager() {
        // 100dp is converted to pixels, and the negative page margin pulls neighbouring cards in
        // by that amount so they show beside the current one. clipToPadding false lets them draw
        // into the padding, and an offscreen limit of 3 keeps the pages built.
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            100f,
            resources.displayMetrics
        ).toInt()
        viewPager.pageMargin = -px
        viewPager.clipToPadding = false
        viewPager.offscreenPageLimit = 3
        // The adapter is set only while the fragment is attached to an activity. The first
        // background is set here because the page-change listener does not report the starting
        // page.
        activity?.let {
            viewPager.adapter = GamesPagerAdapter(it) { position: Int ->
                onItemClick(position)
            }
            viewPager.setPageTransformer(true, ZoomOutPageTransformer(true))
            changeBackgroundColor(viewPager.currentItem)
        }
    }

    private fun setListener() {
        howToPlay.setOnClickListener {
            startHowToPlayActivity(currentItem)
        }
        leaderboardIcon.setOnClickListener {
            EventUtils.logClickEvent("Leaderboard_button", "Home Screen")
            activity?.startActivity(Intent(activity, LeaderboardActivity::class.java))
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // Do Nothing
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Do Nothing
            }

            override fun onPageSelected(position: Int) {
                changeBackgroundColor(position)
            }
        })
    }

    private fun changeBackgroundColor(position: Int) {
        currentItem = position
        leaderboard.setBackgroundResource(bgArray[position])
        howToPlay.setBackgroundResource(bgArray[position])
    }

    private fun onItemClick(position: Int) {
        // A position outside 0 to 2 does nothing.
        when (position) {
            0 -> loadFragment(TMKListFragment(), "TMKListFragment", true)
            1 -> startDecadesActivity(GameType.BBG)
            2 -> startDecadesActivity(GameType.ASN)
        }
    }

    private fun startDecadesActivity(game: GameType) {

        // The game type goes in under the "game" extra. A negative request code means no result is
        // sent back to onActivityResult.
        val i = Intent()
        i.putExtra("game", game)
        activity?.apply {
            i.setClass(this, DecadesActivity::class.java)
            startActivityForResult(i, -1)
        }
    }

    private fun startHowToPlayActivity(position: Int) {
        val i = Intent()
        // A position outside 0 to 2 opens HowToPlayActivity with no "game" extra.
        when (position) {
            0 -> {
                i.putExtra("game", GameType.TMK)
            }
            1 -> {
                i.putExtra("game", GameType.BBG)
            }
            2 -> {
                i.putExtra("game", GameType.ASN)
            }
        }

        activity?.apply {
            i.setClass(this, HowToPlayActivity::class.java)
            startActivityForResult(i, -1)
        }
    }

    // A public entry point that opens whichever card is currently shown, in the same way as
    // clicking it.
    fun playGame() {
        onItemClick(viewPager.currentItem)
    }

    private fun setTotalScore() {
        val userId = user?.user_id ?: return
        val lifeTimeMasterRef = FirebaseNodeRef.getLifetimeMasterRef(userId)
        // keepSynced keeps a local copy of this node up to date, and the single-value listener
        // then delivers the score only once per onResume.
        lifeTimeMasterRef.keepSynced(true)
        lifeTimeMasterRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                try {
                    // A missing node shows "0". Any exception, including one from view!! when the
                    // view is already gone, is logged and leaves the score as it was.
                    val gameInfo: GameInfo? = dataSnapshot?.getValue(GameInfo::class.java)
                    view!!.findViewById<TextView>(R.id.score)?.text =
                        if (gameInfo == null) "0" else gameInfo.totalScore.toString()
                } catch (e: Exception) {
                    Log.d("scoreError", ":$e")
                }
            }

            override fun onCancelled(error: DatabaseError?) {

            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Closes the tab timing that onViewCreated started, tagged with "Game".
        EventUtils.logGroupClickEvent("Most_time_spent_in_Tab","Tab","Game")
    }
}
