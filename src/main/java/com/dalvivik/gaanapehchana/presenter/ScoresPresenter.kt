/*
 * Submits a finished game's score to the backend for one of three game types and shows progress in
 * the view while the request runs. On success it mirrors the server's weekly, monthly and lifetime
 * totals into the Firebase realtime database. Once that write completes, it reads the user's three
 * per-game entries for each period, adds them up, and writes a combined Master entry per period.
 * The user given to setUser supplies the name and picture for every entry and the key for Master
 * entries, so setUser should be called before any update method.
 */
package com.dalvivik.gaanapehchana.presenter

import android.util.Log
import com.dalvivik.gaanapehchana.api.ApiClient
import com.dalvivik.gaanapehchana.firebasehelper.FirebaseNodeRef
import com.dalvivik.gaanapehchana.firebasehelper.model.GameInfo
import com.dalvivik.gaanapehchana.interfaces.ScoreView
import com.dalvivik.gaanapehchana.models.User
import com.dalvivik.gaanapehchana.models.response.ScoreResponse
import com.dalvivik.gaanapehchana.rx.RxEvent
import com.dalvivik.gaanapehchana.rx.RxFirebaseNode
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Function3
import io.reactivex.schedulers.Schedulers

/**
 * The view is called only from onResponse and onError, which run on the Android main thread
 * because of observeOn, plus showProgress on the caller's thread.
 */
class ScoresPresenter( val view: ScoreView) {
    /**
     * Stays null until setUser is called; while null, name and profileIcon are written as empty
     * strings and all three Master writes return early.
     */
    private var user: User? = null

    fun setUser(user: User) {
        this.user = user
    }

    /**
     * Only the TMK path takes a gameId and also records the score locally; the returned Disposable
     * cancels the network request but not the local write.
     */
    fun updateTMKScore(userId: String, score: Int, gameId: String):Disposable{
        view.showProgress()
        // Subscribed separately with only a completion action: its Disposable is dropped and no
        // error handler is given, so only success is logged.
        RxEvent.updateOnLocalDB(score, gameId).subscribe(Action {
            Log.d("score", "success")
        })
        // The request runs on a new thread; doOnSuccess sits after observeOn, so the Firebase
        // mirroring starts on the main thread before onResponse reaches the view, and an exception
        // thrown there is routed to onError instead.
        return ApiClient.getClient()
                .updateTMKScore(userId, score, gameId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { updateScoreOnFirebase(it, userId, "TMK") }
                .subscribe(this::onResponse, this::onError)
    }

    /**
     * Same chain as the TMK update, but with no gameId and no local write.
     */
    fun updateASNScore(userId: String, score: Int): Disposable {
        view.showProgress()
        return ApiClient.getClient()
                .updateASNScore(userId, score)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { updateScoreOnFirebase(it, userId, "ASN") }
                .subscribe(this::onResponse, this::onError)
    }

    fun updateBBGScore(userId: String, score: Int): Disposable {
        view.showProgress()
        return ApiClient.getClient()
                .updateBBGScore(userId, score)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { updateScoreOnFirebase(it, userId, "BBG") }
                .subscribe(this::onResponse, this::onError)
    }

    /**
     * Progress is hidden before the view gets the result, on success and on failure alike.
     */
    private fun onResponse(response: ScoreResponse) {
        view.hideProgress()
        view.onResponse(response)
    }

    private fun onError(throwable: Throwable) {
        view.hideProgress()
        view.onError(throwable)
    }

    /**
     * Collects path-to-value pairs so that updateChildren writes all of them in one multi-path
     * update. For example, with gameType "ASN" and userId "u1", "weekly/ASN/u1/totalScore" gets
     * response.score.sevendays.
     */
    private fun updateScoreOnFirebase(response: ScoreResponse, userId: String, gameType: String) {

        val updateMap = mutableMapOf<String, Any?>()

        //update the weekly node score
        updateMap["weekly/$gameType/$userId/totalScore"] =
                response.score.sevendays

        updateMap["weekly/$gameType/$userId/totalGame"] =
                response.count.sevendays

        updateMap["weekly/$gameType/$userId/name"] =
                user?.fullName ?: ""

        updateMap["weekly/$gameType/$userId/profileIcon"] =
                user?.pic ?: ""

        // Epoch milliseconds are stored as a string, not a number. The lifetime entry gets no
        // timestamp.
        updateMap["weekly/$gameType/$userId/timestamp"] =
                System.currentTimeMillis().toString()

        //update monthly node score
        updateMap["monthly/$gameType/$userId/totalScore"] =
                response.score.monthly

        updateMap["monthly/$gameType/$userId/totalGame"] =
                response.count.monthly

        updateMap["monthly/$gameType/$userId/name"] =
                user?.fullName ?: ""

        updateMap["monthly/$gameType/$userId/profileIcon"] =
                user?.pic ?: ""

        updateMap["monthly/$gameType/$userId/timestamp"] =
                System.currentTimeMillis().toString()

        //update life nodes.
        updateMap["lifetime/$gameType/$userId/totalScore"] =
                response.score.lifetime

        // Lifetime totals come from the lifetime fields of the same response, so one server reply
        // fills all three periods.
        updateMap["lifetime/$gameType/$userId/totalGame"] =
                response.count.lifetime

        updateMap["lifetime/$gameType/$userId/name"] =
                user?.fullName ?: ""

        updateMap["lifetime/$gameType/$userId/profileIcon"] =
                user?.pic ?: ""

        // The listener runs once the write finishes, whether it succeeded or not. The sums below
        // read the per-game nodes only after that point, so when the write succeeds they include
        // the score just written.
        FirebaseNodeRef.rootRef.updateChildren(updateMap).addOnCompleteListener {

            //update the master node of weekly rank
            Single.zip(
                    RxFirebaseNode.getWeeklyTMKScoreRef(userId),
                    RxFirebaseNode.getWeeklyBBGScoreRef(userId),
                    RxFirebaseNode.getWeeklyASNScoreRef(userId),
                    Function3<GameInfo, GameInfo, GameInfo, GameInfo> { tmkScore, bbgScore, asnScore ->

                        val gameInfo = GameInfo()
                        // Combines the three games into one period total. For example, TMK with 3
                        // games and 30 points, BBG with 2 and 15, and ASN with 0 and 0 give 5
                        // games and 45 points. The reads use the userId argument, while the Master
                        // write keys by user.user_id.
                        gameInfo.totalGame = tmkScore.totalGame + bbgScore.totalGame + asnScore.totalGame
                        gameInfo.totalScore = tmkScore.totalScore + bbgScore.totalScore + asnScore.totalScore

                        gameInfo
                    }).subscribeOn(Schedulers.newThread())
                    .observeOn(Schedulers.newThread())
                    .subscribe { gameInfo ->
                updateWeeklyMasterNode(gameInfo)
            }

            //update the master node of monthly rank
            Single.zip(
                    RxFirebaseNode.getMonthlyTMKScoreRef(userId),
                    RxFirebaseNode.getMonthlyBBGScoreRef(userId),
                    RxFirebaseNode.getMonthlyASNScoreRef(userId),
                    Function3<GameInfo, GameInfo, GameInfo, GameInfo> { tmkScore, bbgScore, asnScore ->

                        val gameInfo = GameInfo()
                        // Same summing as the weekly total, over the monthly per-game entries.
                        gameInfo.totalGame = tmkScore.totalGame + bbgScore.totalGame + asnScore.totalGame
                        gameInfo.totalScore = tmkScore.totalScore + bbgScore.totalScore + asnScore.totalScore

                        gameInfo
                    }).subscribeOn(Schedulers.newThread())
                    .observeOn(Schedulers.newThread())
                    .subscribe { gameInfo ->
                updateMonthlyMasterNode(gameInfo)
            }

            //update the master node of lifetime rank
            Single.zip(
                    RxFirebaseNode.getLifetimeTMKScoreRef(userId),
                    RxFirebaseNode.getLifetimeBBGScoreRef(userId),
                    RxFirebaseNode.getLifetimeASNScoreRef(userId),
                    Function3<GameInfo, GameInfo, GameInfo, GameInfo> { tmkScore, bbgScore, asnScore ->

                        val gameInfo = GameInfo()
                        // Same summing over the lifetime per-game entries. Each zip gets only a
                        // success callback and its Disposable is dropped.
                        gameInfo.totalGame = tmkScore.totalGame + bbgScore.totalGame + asnScore.totalGame
                        gameInfo.totalScore = tmkScore.totalScore + bbgScore.totalScore + asnScore.totalScore

                        gameInfo
                    }).subscribeOn(Schedulers.newThread())
                    .observeOn(Schedulers.newThread())
                    .subscribe { gameInfo ->
                updateLifetimeMasterNode(gameInfo)
            }



        }

    }

    /**
     * Runs on the new thread chosen by observeOn in the weekly zip, not on the main thread.
     */
    private fun updateWeeklyMasterNode(gameInfo: GameInfo) {
        val updateMap = mutableMapOf<String, Any?>()

        // Master entries are keyed by user.user_id, not by the userId passed to the per-game
        // update. Without a user set by setUser, nothing is written here.
        val userId = user?.user_id ?: return
        //update the weekly node score
        updateMap["weekly/Master/$userId/totalScore"] =
                gameInfo.totalScore

        updateMap["weekly/Master/$userId/totalGame"] =
                gameInfo.totalGame

        updateMap["weekly/Master/$userId/name"] =
                user?.fullName ?: ""

        updateMap["weekly/Master/$userId/profileIcon"] =
                user?.pic ?: ""

        updateMap["weekly/Master/$userId/timestamp"] =
                System.currentTimeMillis().toString()

        // The result of this write is not observed.
        FirebaseNodeRef.rootRef.updateChildren(updateMap)
    }

    private fun updateMonthlyMasterNode(gameInfo: GameInfo) {
        val updateMap = mutableMapOf<String, Any?>()
        // Same early return as the weekly Master node: with no user set, nothing is written.
        val userId = user?.user_id ?: return
        //update the monthly node score
        updateMap["monthly/Master/$userId/totalScore"] =
                gameInfo.totalScore

        updateMap["monthly/Master/$userId/totalGame"] =
                gameInfo.totalGame

        updateMap["monthly/Master/$userId/name"] =
                user?.fullName ?: ""

        updateMap["monthly/Master/$userId/profileIcon"] =
                user?.pic ?: ""

        updateMap["monthly/Master/$userId/timestamp"] =
                System.currentTimeMillis().toString()

        FirebaseNodeRef.rootRef.updateChildren(updateMap)
    }

    /**
     * Like the per-game lifetime entries, the lifetime Master entry carries no timestamp.
     */
    private fun updateLifetimeMasterNode(gameInfo: GameInfo) {
        val updateMap = mutableMapOf<String, Any?>()
        val userId = user?.user_id ?: return
        //update the lifetime node score
        updateMap["lifetime/Master/$userId/totalScore"] =
                gameInfo.totalScore

        updateMap["lifetime/Master/$userId/totalGame"] =
                gameInfo.totalGame

        updateMap["lifetime/Master/$userId/name"] =
                user?.fullName ?: ""

        updateMap["lifetime/Master/$userId/profileIcon"] =
                user?.pic ?: ""

        // Writes only the four fields above; any other fields already under this node are left as
        // they are, since updateChildren touches only the paths it is given.
        FirebaseNodeRef.rootRef.updateChildren(updateMap)
    }
}
