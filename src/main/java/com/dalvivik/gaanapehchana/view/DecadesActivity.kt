/*
 * Shows the player's chosen decades and difficulty levels for one game type, then downloads that
 * game's clips and opens it. The game type from the intent sets the toolbar title and backgrounds,
 * and picks which download service and RxBus event stream are used. Pressing play subscribes to
 * the matching event stream and starts the service. Those events drive the loading dialog, store
 * the response and finally hand it to the game activity. The isPaused and isCompleted flags let a
 * completion that arrives while the activity is paused be finished in onResume.
 */
package com.dalvivik.gaanapehchana.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.dalvivik.gaanapehchana.BaseActivity
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.enums.GameType
import com.dalvivik.gaanapehchana.enums.LoadingStatus
import com.dalvivik.gaanapehchana.fragments.dialogs.ClipsLoadingDialog
import com.dalvivik.gaanapehchana.fragments.dialogs.DecadesBottomDialog
import com.dalvivik.gaanapehchana.fragments.dialogs.LevelsBottomDialog
import com.dalvivik.gaanapehchana.models.event.RxASNEvent
import com.dalvivik.gaanapehchana.models.event.RxBBGEvent
import com.dalvivik.gaanapehchana.models.response.ASNGameResponse
import com.dalvivik.gaanapehchana.models.response.BBGameResponse
import com.dalvivik.gaanapehchana.presenter.PreferencePresenter
import com.dalvivik.gaanapehchana.rx.RxBus
import com.dalvivik.gaanapehchana.services.ASNClipsDownloadService
import com.dalvivik.gaanapehchana.services.BBGClipsDownloadService
import com.dalvivik.gaanapehchana.utility.showToast
import com.dalvivik.gaanapehchana.utility.EventUtils

import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_decades.*

class DecadesActivity : BaseActivity() {

    // Set by hideProgress before its pause check, so onResume can call hideProgress again when the
    // hand-off was skipped while paused.
    private var isCompleted: Boolean = false
    private var isPaused: Boolean = false
    // Defaults to BBG until getInfoFromIntent replaces it with the intent value.
    private var gameType = GameType.BBG
    // Filled by a DATA event; hideProgress opens a game only when the response for the current
    // gameType is non-null.
    var response: BBGameResponse? = null
    var asnResponse: ASNGameResponse? = null
    private val disposable = CompositeDisposable()
    // Background passed to both bottom dialogs, replaced per game type in getInfoFromIntent.
    var selectedDecadesBg = R.drawable.rect_gradient_radius_20dp_tmk
    // Opened when the activity is constructed and closed in onDestroy if still open.
    private val realm: Realm = Realm.getDefaultInstance()
    private val presenter = PreferencePresenter()
    val loadingFragment = ClipsLoadingDialog()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_decades)

        setupToolbar()
        // Must run after setContentView because it changes views and attaches the play listener.
        getInfoFromIntent()
        setData()
        setListener()
        loadingFragment.isCanceledOnTouchOutside = true
    }


    override fun onResume() {
        super.onResume()
        isPaused = false
        // If a completion arrived while paused, hideProgress returned before navigating, so
        // calling it again here finishes the hand-off.
        if (isCompleted) {
            hideProgress()
        }
    }

    private fun getInfoFromIntent() {
        // A missing or wrongly typed "game" extra makes this cast throw.
        gameType = intent.getSerializableExtra("game") as GameType

        // Every type other than BBG takes the else branch, but hideProgress only opens a game for
        // BBG or ASN.
        when (gameType) {
            GameType.BBG -> {
                setupToolbar(R.string.bbg_title)

                mainView.setBackgroundResource(R.drawable.rect_gradient_bbg_bg)
                selectedDecadesBg = R.drawable.rect_gradient_radius_20dp_bbg

                letsPlay.setOnClickListener {
                    loadData()
                }

            }
            else -> {
                setupToolbar(R.string.aursunao_title)
                aursunaoInfo.visibility = View.VISIBLE

                mainView.setBackgroundResource(R.drawable.rect_gradient_asn_bg)
                selectedDecadesBg = R.drawable.rect_gradient_radius_20dp_aursunao

                letsPlay.setOnClickListener {
                    loadData()
                }
            }
        }
    }

    // Joins labels with ", " and trims the last separator, so selected labels "70s" and "80s"
    // build "70s, 80s, " and show "70s, 80s"; an empty selection shows "".
    fun setData() {
        var decades = StringBuilder()

        var difficulty = StringBuilder()

        presenter.getSelectedDecades().forEach {
            decades.append(it.labelName)
            decades.append(", ")
        }

        presenter.getSelectedDifficulty().forEach {
            difficulty.append(it.labelName)
            difficulty.append(", ")
        }

        // Drop the trailing ", " separator
        selectedDecades.text =
                if (decades.isNotEmpty()) decades.substring(0, decades.length - 2) else ""

        selectedLabel.text =
                if (difficulty.isNotEmpty()) difficulty.substring(0, difficulty.length - 2) else ""
    }

    private fun setListener() {
        closeIcon.setOnClickListener {
            onBackPressed()
        }


        // The dialog callback reruns setData so the summary text matches the new selection.
        decades.setOnClickListener {
            DecadesBottomDialog.newInstance(selectedDecadesBg) {
                setData()
            }.show(supportFragmentManager, "Bottom Sheet")
        }

        levels.setOnClickListener {
            LevelsBottomDialog.newInstance(selectedDecadesBg) {
                setData()
            }.show(supportFragmentManager, "Bottom Sheet")
        }

        // Clearing subscriptions first stops any late event from this download from opening a
        // game, then the matching service is stopped.
        loadingFragment.setListener {
            disposable.clear()
            when (gameType) {
                GameType.BBG -> BBGClipsDownloadService.stopService(this)
                else -> ASNClipsDownloadService.stopService(this)
            }
        }
    }


    fun showProgress() {
        loadingFragment.showLoading(this)
    }

    // Hides the dialog and, unless paused, publishes the stored response and starts the game
    // activity for the current type.
    fun hideProgress() {
        isCompleted = true
        loadingFragment.hideLoading()

        if (isPaused)
            return
        if (gameType == GameType.BBG && response != null) {
            RxBus.publishClipsResponse(response!!)
            startActivity(Intent(this, BBGameActivity::class.java))
        }

        if (gameType == GameType.ASN && asnResponse != null) {
            RxBus.publishClipsResponse(asnResponse!!)
            startActivity(Intent(this, ASNGameActivity::class.java))
        }
        // Runs even when no response was stored, so the screen closes without opening a game.
        finish()
    }

    // HIDE_PROGRESS and HALF_PROGRESS both complete the load. Any status without its own branch
    // hides the dialog and shows an error, and only that branch switches to the UI thread.
    private fun bindBBGEvent() {
        disposable.add(
            RxBus.listen(RxBBGEvent::class.java).subscribe {
                when (it.status) {
                    LoadingStatus.SHOW_PROGRESS -> {
                        showProgress()
                    }
                    LoadingStatus.HIDE_PROGRESS -> {
                        hideProgress()
                    }
                    LoadingStatus.HALF_PROGRESS -> {
                        hideProgress()
                    }
                    LoadingStatus.PROGRESS -> {
                        loadingFragment.changeProgress(it.progress)
                    }
                    LoadingStatus.DATA -> {
                        response = it.response
                    }
                    else -> {
                        runOnUiThread {
                            loadingFragment.hideLoading(0)
                            showToast(R.string.something_wrong_error)
                        }
                    }
                }
            }
        )
    }

    // Same status handling as bindBBGEvent, but stores an ASNGameResponse used by the ASN branch
    // of hideProgress.
    private fun bindASNEvent() {
        disposable.add(
            RxBus.listen(RxASNEvent::class.java).subscribe {
                when (it.status) {
                    LoadingStatus.SHOW_PROGRESS -> {
                        showProgress()
                    }
                    LoadingStatus.HIDE_PROGRESS -> {
                        hideProgress()
                    }
                    LoadingStatus.HALF_PROGRESS -> {
                        hideProgress()
                    }
                    LoadingStatus.PROGRESS -> {
                        loadingFragment.changeProgress(it.progress)
                    }
                    LoadingStatus.DATA -> {
                        asnResponse = it.response
                    }
                    else -> {
                        runOnUiThread {
                            loadingFragment.hideLoading(0)
                            showToast(R.string.something_wrong_error)
                        }
                    }
                }
            }
        )
    }

    // Clearing earlier subscriptions before binding keeps a second tap from stacking duplicate
    // listeners for the same events.
    private fun loadData() {
        // checkValidation returns false, so this check never stops the load.
        if (checkValidation()) return
        if (isNetworkAvailable()) {
            disposable.clear()

            when (gameType) {
                GameType.BBG -> {
                    EventUtils.logGroupClickEvent("Most_selected","Game choice","BBG")

                    bindBBGEvent()
                    BBGClipsDownloadService.startService(this)
                }
                else -> {
                    EventUtils.logGroupClickEvent("Most_selected","Game choice","ASN")

                    bindASNEvent()
                    ASNClipsDownloadService.startService(this)
                }

            }
        } else {
            // No subscription is made and no service is started when the network is unavailable.
            showToast(R.string.connection_error, Toast.LENGTH_SHORT)
        }
    }


    override fun onPause() {
        super.onPause()
        // Read by hideProgress so a completion that arrives while paused does not start a new
        // activity.
        isPaused = true
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!realm.isClosed) {
            realm.close()
        }
        // Disposes all event subscriptions so no event reaches this activity after it is
        // destroyed.
        disposable.clear()
    }


    // A true result would stop loadData before any download starts.
    private fun checkValidation(): Boolean {
        return false
    }

}
