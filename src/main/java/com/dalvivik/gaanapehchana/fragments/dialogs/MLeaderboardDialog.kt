/*
 * Shows one player's leaderboard entry in a dialog. The header shows the total score and profile
 * image taken from the passed LeaderboardModel, and three rows (TMK, BBG, ASN) show game counts
 * and scores read from Firebase Realtime Database. newInstance packs the model and a ScoreType
 * into the arguments, and onCreate reads them back and derives userId. onViewCreated fills the
 * header and calls buildQuery, which runs the loader for the chosen period. Each loader starts
 * three independent one-shot reads, each writing only its own pair of TextViews, so they may
 * finish in any order.
 */
package com.dalvivik.gaanapehchana.fragments.dialogs

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.enums.ScoreType
import com.dalvivik.gaanapehchana.firebasehelper.FirebaseNodeRef
import com.dalvivik.gaanapehchana.firebasehelper.model.GameInfo
import com.dalvivik.gaanapehchana.firebasehelper.model.LeaderboardModel
import com.dalvivik.gaanapehchana.utility.loadUrl
import com.dalvivik.gaanapehchana.utility.showToast
import com.dalvivik.gaanapehchana.widget.CircleImageView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class MLeaderboardDialog : DialogFragment() {
    /**
     * Null until onCreate reads the arguments; it stays null when no arguments were set, and the
     * header then falls back to "0" and an empty icon URL.
     */
    private var leaderboard: LeaderboardModel? = null
    /**
     * Filled in onCreate from the model and passed to every FirebaseNodeRef getter below, so it
     * must be set before buildQuery runs.
     */
    private var userId = ""
    /**
     * Keeps WEEKLY only when the fragment has no arguments at all.
     */
    private var scoreType = ScoreType.WEEKLY

    companion object {
        @JvmStatic
        fun newInstance(leaderboard: LeaderboardModel, scoreType: ScoreType): MLeaderboardDialog {
            val dialog = MLeaderboardDialog()
            val args = Bundle()
            // The keys "info" and "score" must match the ones read back in onCreate.
            args.putParcelable("info", leaderboard)
            args.putSerializable("score", scoreType)
            dialog.arguments = args
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect when called before the dialog is created, which is why it
        // sits in onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogTheme)
        if (arguments != null) {
            leaderboard = arguments?.getParcelable("info")
            // The non-null cast means that any arguments Bundle must carry a ScoreType under
            // "score"; a missing value throws here.
            scoreType = arguments?.getSerializable("score") as ScoreType
        }
        // The elvis gives an empty string when the model is null or has no userId.
        userId = leaderboard?.userId ?: ""
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because DialogFragment attaches the returned view to the dialog
        // itself.
        return inflater.inflate(R.layout.fragment_mleaderboard_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Example: when gameInfo is null the text becomes "0"; when totalScore is 250 it becomes
        // "250".
        requireView().findViewById<TextView>(R.id.totalScore).text =
            leaderboard?.gameInfo?.let { it.totalScore.toString() } ?: "0"
        requireView().findViewById<CircleImageView>(R.id.profileIcon).loadUrl(
            leaderboard?.gameInfo?.profileIcon ?: ""
        )

        // Runs after the header is filled; the per-game rows are filled later, when the
        // asynchronous reads return.
        buildQuery()
        requireView().findViewById<ImageView>(R.id.closeIcon).setOnClickListener {
            dismiss()
        }

    }

    override fun onResume() {
        super.onResume()
        // Set in onResume because the dialog and its window exist by then; dialog is nullable, so
        // the call is skipped when there is none.
        dialog?.window?.setBackgroundDrawableResource(R.drawable.rect_white_with_bottom_corners_20dp)
    }

    private fun buildQuery() {
        // All three loaders write the same six TextViews, so scoreType only decides which period's
        // nodes are read.
        when (scoreType) {
            ScoreType.WEEKLY -> {
                onWeeklyData()
            }

            ScoreType.MONTHLY -> {
                onMonthlyData()
            }
            ScoreType.LIFE_TIME -> {
                onLifeTimeData()
            }
        }
    }

    private fun onLifeTimeData() {
        // keepSynced(true) makes the client keep this node's local cache up to date, and
        // addListenerForSingleValueEvent delivers one value and then detaches.
        FirebaseNodeRef.getLifetimeTMKScoreRef(userId)
            .apply {
                keepSynced(true)
            }
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot?) {
                    // A snapshot that cannot be mapped onto GameInfo makes getValue throw; here
                    // that exception is caught and shown as a toast.
                    try {
                        // When the node does not exist, getValue returns null, and both fields
                        // show "0".
                        val model = snapshot?.getValue(GameInfo::class.java)
                        // The callback may arrive after the view is destroyed; view is then null
                        // and the safe calls skip the writes, as activity?. does for the toast.
                        view?.findViewById<TextView>(R.id.gamesOfTMK)?.text =
                            model?.totalGame?.toString() ?: "0"
                        view?.findViewById<TextView>(R.id.scoreOfTMK)?.text =
                            model?.totalScore?.toString() ?: "0"
                    } catch (e: Exception) {
                        activity?.showToast(R.string.something_wrong_error)
                    }
                }

                // Left empty, so on a cancelled read the two fields keep the text the layout gave
                // them.
                override fun onCancelled(error: DatabaseError?) {

                }
            })
        // Same pattern for the BBG row; it runs at the same time as the TMK read, not after it.
        FirebaseNodeRef.getLifetimeBBGScoreRef(userId)
            .apply {
                keepSynced(true)
            }
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot?) {
                    try {
                        val model = snapshot?.getValue(GameInfo::class.java)
                        view?.findViewById<TextView>(R.id.gamesOfBBG)?.text =
                            model?.totalGame?.toString() ?: "0"
                        view?.findViewById<TextView>(R.id.scoreOfBBG)?.text =
                            model?.totalScore?.toString() ?: "0"
                    } catch (e: Exception) {
                        activity?.showToast(R.string.something_wrong_error)
                    }
                }

                override fun onCancelled(error: DatabaseError?) {

                }
            })
        // Same pattern for the ASN row, writing gamesOfASN and scoreOfASN.
        FirebaseNodeRef.getLifetimeASNScoreRef(userId)
            .apply {
                keepSynced(true)
            }
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot?) {
                    try {
                        val model = snapshot?.getValue(GameInfo::class.java)
                        view?.findViewById<TextView>(R.id.gamesOfASN)?.text =
                            model?.totalGame?.toString() ?: "0"
                        view?.findViewById<TextView>(R.id.scoreOfASN)?.text =
                            model?.totalScore?.toString() ?: "0"
                    } catch (e: Exception) {
                        activity?.showToast(R.string.something_wrong_error)
                    }
                }

                override fun onCancelled(error: DatabaseError?) {

                }
            })
    }

    private fun onMonthlyData() {
        // Monthly nodes, read and shown the same way as in onLifeTimeData, but without the
        // try/catch around getValue.
        FirebaseNodeRef.getMonthlyTMKScoreRef(userId)
            .apply {
                keepSynced(true)
            }
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot?) {
                    // Example: a node holding totalGame 12 and totalScore 340 shows "12" and
                    // "340"; a missing field falls back to "0".
                    val model = snapshot?.getValue(GameInfo::class.java)
                    view?.findViewById<TextView>(R.id.gamesOfTMK)?.text =
                        model?.totalGame?.toString() ?: "0"
                    view?.findViewById<TextView>(R.id.scoreOfTMK)?.text =
                        model?.totalScore?.toString() ?: "0"
                }

                override fun onCancelled(error: DatabaseError?) {

                }
            })
        // BBG monthly read; it is independent of the TMK and ASN reads.
        FirebaseNodeRef.getMonthlyBBGScoreRef(userId)
            .apply {
                keepSynced(true)
            }
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot?) {
                    val model = snapshot?.getValue(GameInfo::class.java)
                    view?.findViewById<TextView>(R.id.gamesOfBBG)?.text =
                        model?.totalGame?.toString() ?: "0"
                    view?.findViewById<TextView>(R.id.scoreOfBBG)?.text =
                        model?.totalScore?.toString() ?: "0"
                }

                override fun onCancelled(error: DatabaseError?) {

                }
            })
        // ASN monthly read, filling the last row.
        FirebaseNodeRef.getMonthlyASNScoreRef(userId)
            .apply {
                keepSynced(true)
            }
            .addListenerForSingleValueEvent(object : ValueEventListener {
                // A mapping failure in getValue here is not caught inside the callback.
                override fun onDataChange(snapshot: DataSnapshot?) {
                    val model = snapshot?.getValue(GameInfo::class.java)
                    view?.findViewById<TextView>(R.id.gamesOfASN)?.text =
                        model?.totalGame?.toString() ?: "0"
                    view?.findViewById<TextView>(R.id.scoreOfASN)?.text =
                        model?.totalScore?.toString() ?: "0"
                }

                override fun onCancelled(error: DatabaseError?) {

                }
            })
    }

    private fun onWeeklyData() {
        // Weekly nodes, read and shown the same way as the monthly ones.
        FirebaseNodeRef.getWeeklyTMKScoreRef(userId)
            .apply {
                keepSynced(true)
            }.addListenerForSingleValueEvent(object : ValueEventListener {
                // view?. protects against the dialog being dismissed before the data arrives.
                override fun onDataChange(snapshot: DataSnapshot?) {
                    val model = snapshot?.getValue(GameInfo::class.java)
                    view?.findViewById<TextView>(R.id.gamesOfTMK)?.text =
                        model?.totalGame?.toString() ?: "0"
                    view?.findViewById<TextView>(R.id.scoreOfTMK)?.text =
                        model?.totalScore?.toString() ?: "0"
                }

                // A cancelled read leaves the TMK row unchanged, with no message.
                override fun onCancelled(error: DatabaseError?) {

                }
            })

        // BBG weekly read, writing gamesOfBBG and scoreOfBBG.
        FirebaseNodeRef.getWeeklyBBGScoreRef(userId)
            .apply {
                keepSynced(true)
            }.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot?) {
                    val model = snapshot?.getValue(GameInfo::class.java)
                    view?.findViewById<TextView>(R.id.gamesOfBBG)?.text =
                        model?.totalGame?.toString() ?: "0"
                    view?.findViewById<TextView>(R.id.scoreOfBBG)?.text =
                        model?.totalScore?.toString() ?: "0"
                }

                override fun onCancelled(error: DatabaseError?) {

                }
            })

        // ASN weekly read, writing gamesOfASN and scoreOfASN.
        FirebaseNodeRef.getWeeklyASNScoreRef(userId)
            .apply {
                keepSynced(true)
            }.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot?) {
                    // Example: a missing node gives a null model, so both ASN fields show "0".
                    val model = snapshot?.getValue(GameInfo::class.java)
                    view?.findViewById<TextView>(R.id.gamesOfASN)?.text =
                        model?.totalGame?.toString() ?: "0"
                    view?.findViewById<TextView>(R.id.scoreOfASN)?.text =
                        model?.totalScore?.toString() ?: "0"
                }

                // Left empty, like the other onCancelled handlers, so errors are not reported.
                override fun onCancelled(error: DatabaseError?) {

                }
            })
    }
}
