/*
 * Shows a leaderboard for one game type and one period (weekly, monthly or lifetime), read once
 * from the Firebase Realtime Database. The game and period come in through the arguments bundle
 * built by newInstance; when the view is created, the fragment sets the title, hides the podium,
 * attaches the RecyclerView and then builds the query before fetching. The single result is sorted
 * by totalScore on the device. The top three fill the podium views, and every later entry goes to
 * the LeaderboardAdapter. Tapping a podium slot or a row opens a detail dialog that matches the
 * game type.
 */
package com.dalvivik.gaanapehchana.fragments.leaderboard

import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation

import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.adapter.LeaderboardAdapter
import com.dalvivik.gaanapehchana.enums.GameType
import com.dalvivik.gaanapehchana.enums.ScoreType
import com.dalvivik.gaanapehchana.firebasehelper.FirebaseNodeRef
import com.dalvivik.gaanapehchana.firebasehelper.model.GameInfo
import com.dalvivik.gaanapehchana.firebasehelper.model.LeaderboardModel
import com.dalvivik.gaanapehchana.fragments.BaseFragment
import com.dalvivik.gaanapehchana.fragments.dialogs.GLeaderboardDialog
import com.dalvivik.gaanapehchana.fragments.dialogs.MLeaderboardDialog
import com.dalvivik.gaanapehchana.helper.DividerItemDecoration
import com.dalvivik.gaanapehchana.utility.isNetworkAvailable
import com.dalvivik.gaanapehchana.utility.loadUrl
import com.dalvivik.gaanapehchana.utility.showToast
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

import kotlinx.android.synthetic.main.fragment_score.view.*
import org.joda.time.DateTime

class ScoreFragment : BaseFragment() {
    /**
     * Built in onCreate with the signed-in user's id (or "" when there is none) and onItemClick,
     * so podium taps and row taps open the same dialogs.
     */
    private lateinit var adapter: LeaderboardAdapter
    /**
     * GameType.NONE selects the master boards, the master title and MLeaderboardDialog.
     */
    private var gameType = GameType.NONE
    private var scoreType = ScoreType.WEEKLY
    /**
     * Kept in a field so onDestroyView can detach the same listener object from the query's
     * reference.
     */
    private var valueEventListener: ValueEventListener? = null
    private var query: Query? = null
    private val handler = Handler()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val userId = user?.user_id ?: ""
        adapter = LeaderboardAdapter(userId, arrayListOf(), ::onItemClick)
        // The arguments must come from newInstance: a missing key casts null to a non-null type
        // and throws here.
        gameType = arguments?.getSerializable("game") as GameType
        scoreType = arguments?.getSerializable("score") as ScoreType
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_score, container, false)

    /**
     * The steps run here rather than in onCreate because each one uses view!!, which is only set
     * once onCreateView has returned. The query is built before fetchScores, which reads it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle()
        hideView()
        setupRecyclerView()
        setQuery()
        fetchScores()
    }

    /**
     * Maps each game type and period to one of twelve database nodes. The else branch covers
     * GameType.NONE and gives the master nodes.
     */
    private fun setQuery() {
        view!!.progressBar.visibility = View.VISIBLE
        query = when (gameType) {
            GameType.TMK -> when (scoreType) {
                ScoreType.WEEKLY -> makeQueryForWeekly(FirebaseNodeRef.weeklyTMKRef)
                ScoreType.MONTHLY -> makeQueryForMonthly(FirebaseNodeRef.monthlyTMKRef)
                ScoreType.LIFE_TIME -> makeQuery(FirebaseNodeRef.lifetimeTMKRef)
            }
            GameType.BBG -> when (scoreType) {
                ScoreType.WEEKLY -> makeQueryForWeekly(FirebaseNodeRef.weeklyBBGRef)
                ScoreType.MONTHLY -> makeQueryForMonthly(FirebaseNodeRef.monthlyBBGRef)
                ScoreType.LIFE_TIME -> makeQuery(FirebaseNodeRef.lifetimeBBGRef)
            }
            GameType.ASN -> when (scoreType) {
                ScoreType.WEEKLY -> makeQueryForWeekly(FirebaseNodeRef.weeklyASNRef)
                ScoreType.MONTHLY -> makeQueryForMonthly(FirebaseNodeRef.monthlyASNRef)
                ScoreType.LIFE_TIME -> makeQuery(FirebaseNodeRef.lifetimeASNRef)
            }
            else -> when (scoreType) {
                ScoreType.WEEKLY -> makeQueryForWeekly(FirebaseNodeRef.weeklyMasterRef)
                ScoreType.MONTHLY -> makeQueryForMonthly(FirebaseNodeRef.monthlyMasterRef)
                ScoreType.LIFE_TIME -> makeQuery(FirebaseNodeRef.lifetimeMasterRef)
            }
        }
    }

    /**
     * Keeps only children whose "timestamp" is at or after the instant seven days before now. The
     * bound is passed as a string of epoch milliseconds, so it is compared against the stored
     * timestamps as a string.
     */
    private fun makeQueryForWeekly(databaseRef: DatabaseReference): Query {
        return databaseRef.orderByChild("timestamp")
            .startAt(DateTime().minusDays(7).millis.toString())
    }

    /**
     * Same as the weekly query, but the window starts 30 days back.
     */
    private fun makeQueryForMonthly(databaseRef: DatabaseReference): Query {
        return databaseRef.orderByChild("timestamp")
            .startAt(DateTime().minusDays(30).millis.toString())
    }

    /**
     * No lower bound, so the lifetime board gets every child. The order set here is not relied on,
     * because onDataChange sorts again on the device.
     */
    private fun makeQuery(databaseRef: DatabaseReference): Query {
        return databaseRef.orderByChild("totalScore")
    }

    private fun fetchScores() {
        // Keeps this query's data mirrored in the local cache, which lets the single read below be
        // answered without a connection.
        query?.keepSynced(true)
        valueEventListener = object : ValueEventListener {
            override fun onCancelled(error: DatabaseError?) {
                view!!.progressBar?.visibility = View.GONE
                activity?.showToast(R.string.something_wrong_error)

            }

            // Builds finalList with the signed-in user in slot 0, followed by everyone else in
            // descending score order. Example with scores A=90, B=80, user=70, C=60, D=50:
            // finalList is [user, A, B, C, D]. The podium sorts the first four and shows A, B and
            // the user. The fourth of those, C, goes first into the adapter, then D.
            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                try {
                    if (dataSnapshot != null && dataSnapshot.childrenCount > 0L) {
                        val children = dataSnapshot.children
                        val sortedData = children.sortedByDescending {
                            // A missing or non-Long totalScore counts as 0 and sorts to the
                            // bottom.
                            it.child("totalScore")?.value as? Long ?: 0L
                        }
                        val finalList: MutableList<LeaderboardModel> = arrayListOf()
                        val currentUser = user
                        // Slot 0 holds the current user; replaced by their ranked entry when found
                        val model = LeaderboardModel()
                        // With no signed-in user, the handler returns here, before any podium or
                        // list is filled.
                        model.userId = currentUser?.user_id ?: return
                        model.gameInfo?.name = currentUser.fullName
                        model.gameInfo?.profileIcon = currentUser.pic
                        finalList.add(model)
                        for (i in sortedData.indices) {
                            val userModel = LeaderboardModel()
                            userModel.userId = sortedData[i].key
                            userModel.gameInfo =
                                sortedData[i].getValue(GameInfo::class.java) ?: GameInfo()
                            // The rank is the position in this client-side sort. Equal scores keep
                            // the order in which the database returned them.
                            userModel.gameInfo?.rank = i + 1L
                            if (userModel.userId == user?.user_id) {
                                finalList[0] = userModel
                                // For i of 0 to 10 the user appears only in slot 0. From i = 11
                                // (rank 12) onward, the user is also listed again at their own
                                // position, so they show both near the top and where they rank.
                                if (i > 10)
                                    finalList.add(userModel)
                            } else
                                finalList.add(userModel)
                        }
                        takeTop3User(finalList)
                        // Slot 0 plus three others make four entries. With three or fewer,
                        // everything is on the podium and the adapter gets nothing.
                        if (finalList.size > 3) {
                            val updatedList = arrayListOf<LeaderboardModel>()
                            updatedList.addAll(
                                finalList.take(4)
                                    .sortedByDescending { it.gameInfo?.totalScore }.drop(3)
                            )
                            // Entries from index 4 onward were never part of the podium sort, so
                            // they are added in their original ranked order.
                            updatedList.addAll(finalList.takeLast(finalList.size - 4))
                            adapter.addAll(updatedList)
                        }
                    }
                } catch (ex: Exception) {
                    activity?.showToast(R.string.something_wrong_error)
                }
                view!!.progressBar?.visibility = View.GONE
            }
        }
        // Fires once with the current (or cached) data. It is not kept as a live subscription.
        query?.addListenerForSingleValueEvent(valueEventListener as ValueEventListener)

        // When the device is offline, an error view appears after 5 seconds if the adapter is
        // still empty. That is also true when every entry fits on the podium.
        context?.let {
            if (!it.isNetworkAvailable())
                handler.postDelayed(Runnable {
                    if (adapter.itemCount <= 0)
                        view?.connectionError?.visibility = View.VISIBLE
                }, 5000)
        }
    }

    private fun setupRecyclerView() {
        val linearLayoutManager = LinearLayoutManager(activity)
        view!!.scoreBoard.layoutManager = linearLayoutManager
        view!!.scoreBoard.adapter = adapter
        view!!.scoreBoard.addItemDecoration(DividerItemDecoration(activity))
    }

    private fun setTitle() {
        view!!.whichLeaderbord.text = when (gameType) {
            GameType.TMK -> getString(R.string.tmk_title)
            GameType.BBG -> getString(R.string.bbg_title)
            GameType.ASN -> getString(R.string.aursunao_title)
            else -> getString(R.string.master)
        }
    }

    /**
     * Takes the same first four entries that onDataChange uses and sorts them by totalScore in
     * descending order. A null totalScore sorts last. Only indexes 0 to 2 are displayed.
     */
    private fun takeTop3User(list: List<LeaderboardModel>) {
        val sortedList = list.take(4).sortedByDescending { it.gameInfo?.totalScore }
        if (sortedList.isEmpty().not()) {
            when {
                // One entry uses only the first-place view.
                sortedList.size == 1 -> {
                    view!!.rankView1.visibility = View.VISIBLE
                    val model = sortedList[0]
                    view!!.nameRank1.text = model.gameInfo?.name ?: ""
                    view!!.scoreRank1.text = model.gameInfo?.totalScore?.toString() ?: ""
                    view!!.picRank1.loadUrl(model.gameInfo?.profileIcon)
                    view!!.rankView1.setOnClickListener { onItemClick(sortedList[0]) }
                    if (model.userId == user?.user_id) {
                        view!!.picRank1.startZoomInAnimation()
                    }
                }
                // Two entries use the second and third views, relabelled "1" and "2", so the
                // first-place view stays hidden.
                sortedList.size == 2 -> {
                    view!!.rankView2.visibility = View.VISIBLE
                    view!!.rankView3.visibility = View.VISIBLE
                    val model1 = sortedList[0]
                    val model2 = sortedList[1]
                    view!!.nameRank2.text = model1.gameInfo?.name ?: ""
                    view!!.rankTxt2.text = "1"
                    view!!.scoreRank2.text = model1.gameInfo?.totalScore?.toString() ?: ""
                    view!!.picRank2.loadUrl(model1.gameInfo?.profileIcon)
                    view!!.nameRank3.text = model2.gameInfo?.name ?: ""
                    view!!.rankTxt3.text = "2"
                    view!!.scoreRank3.text = model2.gameInfo?.totalScore?.toString() ?: ""
                    view!!.picRank3.loadUrl(model2.gameInfo?.profileIcon)
                    view!!.rankView2.setOnClickListener { onItemClick(sortedList[0]) }
                    view!!.rankView3.setOnClickListener { onItemClick(sortedList[1]) }
                    if (model1.userId == user?.user_id) {
                        view!!.picRank2.startZoomInAnimation()
                    } else if (model2.userId == user?.user_id) {
                        view!!.picRank3.startZoomInAnimation()
                    }
                }
                else -> {
                    val model1 = sortedList.getOrNull(0)
                    val model2 = sortedList.getOrNull(1)
                    val model3 = sortedList.getOrNull(2)
                    model1?.let {
                        view!!.rankView1.visibility = View.VISIBLE
                        view!!.nameRank1.text = it.gameInfo?.name ?: ""
                        view!!.scoreRank1.text = it.gameInfo?.totalScore?.toString() ?: ""
                        view!!.picRank1.loadUrl(it.gameInfo?.profileIcon)
                        view!!.rankView1.setOnClickListener { onItemClick(sortedList[0]) }
                    }
                    model2?.let {
                        view!!.rankView2.visibility = View.VISIBLE
                        view!!.nameRank2.text = it.gameInfo?.name ?: ""
                        view!!.rankTxt2.text = "2"
                        view!!.scoreRank2.text = it.gameInfo?.totalScore?.toString() ?: ""
                        view!!.picRank2.loadUrl(it.gameInfo?.profileIcon)
                        view!!.rankView2.setOnClickListener { onItemClick(sortedList[1]) }
                    }
                    model3?.let {
                        view!!.rankView3.visibility = View.VISIBLE
                        view!!.nameRank3.text = it.gameInfo?.name ?: ""
                        view!!.rankTxt3.text = "3"
                        view!!.scoreRank3.text = it.gameInfo?.totalScore?.toString() ?: ""
                        view!!.picRank3.loadUrl(it.gameInfo?.profileIcon)
                        view!!.rankView3.setOnClickListener { onItemClick(sortedList[2]) }
                    }
                    when {
                        model1?.userId == user?.user_id -> {
                            view!!.picRank1.startZoomInAnimation()
                        }
                        model2?.userId == user?.user_id -> {
                            view!!.picRank2.startZoomInAnimation()
                        }
                        model3?.userId == user?.user_id -> {
                            view!!.picRank3.startZoomInAnimation()
                        }
                    }
                }
            }
        }
    }

    /**
     * Both dialogs get the same fragment tag, "dialog". The period is passed to both, and the game
     * type only to the per-game dialog.
     */
    private fun onItemClick(leaderboard: LeaderboardModel) =
        if (gameType == GameType.NONE)
            MLeaderboardDialog.newInstance(leaderboard, scoreType)
                .show(activity?.supportFragmentManager, "dialog")
        else
            GLeaderboardDialog.newInstance(leaderboard, gameType, scoreType)
                .show(activity?.supportFragmentManager, "dialog")

    /**
     * Podium slots start hidden, and takeTop3User shows only the ones it fills.
     */
    private fun hideView() {
        view!!.rankView1.visibility = View.GONE
        view!!.rankView2.visibility = View.GONE
        view!!.rankView3.visibility = View.GONE
    }


    /**
     * Shrinks the view to 90% around its centre over 500 ms after a 100 ms delay. It then plays
     * back in reverse, and repeatCount -1 (Animation.INFINITE) keeps it pulsing.
     */
    private fun View.startZoomInAnimation() {
        ScaleAnimation(
            1f, 0.9f,
            1f, 0.9f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        ).apply {
            duration = 500
            startOffset = 100
            repeatMode = Animation.REVERSE
            repeatCount = -1
            startAnimation(this)
        }
    }

    /**
     * The listener is removed from the query's underlying reference, not from the query itself.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        valueEventListener?.let {
            query?.ref?.removeEventListener(it)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(gameType: GameType, scoreType: ScoreType) = ScoreFragment()
            .apply {
                arguments = Bundle().apply {
                    putSerializable("game", gameType)
                    putSerializable("score", scoreType)
                }
            }
    }
}
