/*
 * Shows a dialog with one player's scores for one game and one period. newInstance packs the
 * leaderboard entry, game type and score type into arguments, and onCreate unpacks them and
 * derives userId. onViewCreated fills the total score and icon from that entry, then calls
 * buildQuery, which styles the header for the game and reads the matching score node once. The
 * listener's result fills the games and score counters and hides the progress bar. userId must be
 * set before buildQuery runs, because every score reference is built from it.
 */
package com.dalvivik.gaanapehchana.fragments.dialogs

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.enums.GameType
import com.dalvivik.gaanapehchana.enums.ScoreType
import com.dalvivik.gaanapehchana.firebasehelper.FirebaseNodeRef
import com.dalvivik.gaanapehchana.firebasehelper.model.GameInfo
import com.dalvivik.gaanapehchana.firebasehelper.model.LeaderboardModel
import com.dalvivik.gaanapehchana.utility.loadUrl
import com.dalvivik.gaanapehchana.utility.showToast
import com.dalvivik.gaanapehchana.widget.CircleImageView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

class GLeaderboardDialog : DialogFragment() {

    /**
     * Empty until onCreate copies the entry's userId, and stays empty when no entry was passed.
     */
    private var userId = ""
    private var leaderboard: LeaderboardModel? = null
    private var scoreType = ScoreType.WEEKLY
    private var gameType = GameType.TMK

    /**
     * Holds the reference chosen in buildQuery and is written only there.
     */
    private var query: Query? = null

    companion object {
        @JvmStatic
        fun newInstance(leaderboard: LeaderboardModel, gameType: GameType, scoreType: ScoreType) =
            GLeaderboardDialog().apply {
                // These keys must match the ones read back in onCreate.
                arguments = Bundle().apply {
                    putParcelable("info", leaderboard)
                    putSerializable("game", gameType)
                    putSerializable("score", scoreType)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogTheme)

        // Without arguments, the WEEKLY and TMK defaults above stay in place.
        arguments?.let {
            leaderboard = it.getParcelable("info")
            gameType = it.getSerializable("game") as GameType
            scoreType = it.getSerializable("score") as ScoreType
        }
        // Read after the arguments so it reflects the passed entry; for example, an entry whose
        // userId is null gives an empty string.
        userId = leaderboard?.userId ?: ""
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_gleaderboard_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Comes from the passed entry, not from the query: a null gameInfo shows 0, and a
        // totalScore of 12 shows 12.
        view.findViewById<TextView>(R.id.totalScore)?.text = leaderboard?.gameInfo?.let {
            "${it.totalScore}"
        } ?: "0"

        view.findViewById<CircleImageView>(R.id.profileIcon)?.let {
            it.loadUrl(leaderboard?.gameInfo?.profileIcon ?: "")
        }

        // buildQuery reads the fragment's view property, so it is called here, once onCreateView
        // has returned the layout.
        buildQuery()

        view.findViewById<ImageView>(R.id.closeIcon)?.setOnClickListener {
            dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        // The window background is set here because the dialog and its window exist by the time
        // the fragment resumes.
        dialog?.apply {
            window?.setBackgroundDrawableResource(R.drawable.rect_white_with_bottom_corners_20dp)
        }
    }

    private fun buildQuery() {
        // Stays visible until the single read below reports back.
        view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE

        // Each branch ignores the result of its let, and run also works on a null receiver, so the
        // reference is picked from scoreType even when the title view is missing. Any GameType
        // other than TMK and BBG falls through to the ASN references.
        query = when (gameType) {
            GameType.TMK ->
                view?.findViewById<TextView>(R.id.title)?.let {
                    it.text = getString(R.string.tmk_title)
                    view?.findViewById<LinearLayout>(R.id.headerView)?.setBackgroundResource(R.drawable.rect_gradient_tmk)
                }.run {
                    when (scoreType) {
                        ScoreType.WEEKLY -> FirebaseNodeRef.getWeeklyTMKScoreRef(userId)
                        ScoreType.MONTHLY -> FirebaseNodeRef.getMonthlyTMKScoreRef(userId)
                        ScoreType.LIFE_TIME -> FirebaseNodeRef.getLifetimeTMKScoreRef(userId)
                    }
                }

            GameType.BBG ->
                view?.findViewById<TextView>(R.id.title)?.let {
                    it.text = getString(R.string.bbg_title)
                    view?.findViewById<LinearLayout>(R.id.headerView)?.setBackgroundResource(R.drawable.rect_gradient_bbg)
                }.run {
                    when (scoreType) {
                        ScoreType.WEEKLY -> FirebaseNodeRef.getWeeklyBBGScoreRef(userId)
                        ScoreType.MONTHLY -> FirebaseNodeRef.getMonthlyBBGScoreRef(userId)
                        ScoreType.LIFE_TIME -> FirebaseNodeRef.getLifetimeBBGScoreRef(userId)
                    }
                }

            else ->
                view?.findViewById<TextView>(R.id.title)?.let {
                    it.text = getString(R.string.aursunao_title)
                    view?.findViewById<LinearLayout>(R.id.headerView)?.setBackgroundResource(R.drawable.rect_gradient_asn)
                }.run {
                    when (scoreType) {
                        ScoreType.WEEKLY -> FirebaseNodeRef.getWeeklyASNScoreRef(userId)
                        ScoreType.MONTHLY -> FirebaseNodeRef.getMonthlyASNScoreRef(userId)
                        ScoreType.LIFE_TIME -> FirebaseNodeRef.getLifetimeASNScoreRef(userId)
                    }
                }
        }.apply {
            // Asks the Firebase client to keep this location cached and up to date locally, so the
            // one-shot read can be served from the local copy.
            keepSynced(true)
            // Reads the node once, and later changes are not delivered to this listener.
            addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError?) {
                    // On a cancelled read, the counters keep their layout values and only the
                    // spinner is hidden.
                    activity?.showToast(R.string.something_wrong_error)
                    view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                        View.GONE
                }

                override fun onDataChange(dataSnapshot: DataSnapshot?) {
                    try {
                        // A missing node yields a null model, so both counters fall back to 0.
                        val model: GameInfo? = dataSnapshot?.getValue(GameInfo::class.java)
                        view?.findViewById<TextView>(R.id.totalGames)?.let {
                            it.text = model?.totalGame?.toString() ?: "0"
                        }
                        view?.findViewById<TextView>(R.id.score)?.let {
                            it.text = model?.totalScore?.toString() ?: "0"
                        }
                        view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                            View.GONE
                    } catch (e: Exception) {
                        // A snapshot that cannot be mapped to GameInfo ends here with the generic
                        // error toast.
                        activity?.showToast(R.string.something_wrong_error)
                    }
                }
            })
        }
    }
}
