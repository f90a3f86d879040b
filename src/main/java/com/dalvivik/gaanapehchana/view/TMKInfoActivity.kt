/*
 * Shows the game's rules screen with a fixed table of sample scores and starts downloading the
 * game's clips before play begins. RxEvent.source holds a ReplaySubject, which replays earlier
 * events to later subscribers, so events published before the game screen subscribes are not lost.
 * The play button passes the same intent, gameId extra included, on to TMKGameActivity. Going back
 * stops the download service.
 */
package com.dalvivik.gaanapehchana.view

import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast

import com.dalvivik.gaanapehchana.BaseActivity
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.rx.RxEvent
import com.dalvivik.gaanapehchana.services.TMKClipsDownloadService
import com.dalvivik.gaanapehchana.utility.EventUtils
import com.dalvivik.gaanapehchana.utility.showToast
import com.dalvivik.gaanapehchana.widget.RoundTextView
import com.dalvivik.gaanapehchana.widget.TMKGameBoardView

import io.reactivex.subjects.ReplaySubject

class TMKInfoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tmkinfo)
        setupToolbar(getString(R.string.tmk_title))
        setListener()
        setScore()

        // Reset first so that a subject from an earlier visit is never reused. It stays null when
        // offline, and the play button checks for that.
        RxEvent.source = null
        if (isNetworkAvailable()) {
            RxEvent.source = ReplaySubject.create()
            val gameId = intent.getStringExtra("gameId")
            TMKClipsDownloadService.startService(this, gameId)
        } else {
            showToast(R.string.connection_error, Toast.LENGTH_SHORT)
        }
    }

    private fun setListener() {
        findViewById<ImageView>(R.id.closeIcon).setOnClickListener { onBackPressed() }
        findViewById<RoundTextView>(R.id.letsPlay).setOnClickListener {
            if (isNetworkAvailable()) {
                EventUtils.logGroupClickEvent("Most_selected", "Game choice", "TMK")
                // Null means the download did not start in onCreate because there was no network
                // then, so it is started here before the game opens.
                if (RxEvent.source == null) {
                    RxEvent.source = ReplaySubject.create()
                    val gameId = intent.getStringExtra("gameId")
                    TMKClipsDownloadService.startService(this, gameId)
                }
                // Reusing the incoming intent carries its extras, including gameId, to the game
                // screen.
                intent.setClass(this, TMKGameActivity::class.java)
                startActivity(intent)
                finish()
            } else {
                showToast(R.string.connection_error, Toast.LENGTH_SHORT)
            }
        }
    }

    private fun setScore() {
        // Constant sample scores written into the board views. Nothing in this class reads them
        // back.
        findViewById<TMKGameBoardView>(R.id.sa1).setScore("1")
        findViewById<TMKGameBoardView>(R.id.sa2).setScore("0")
        findViewById<TMKGameBoardView>(R.id.sa3).setScore("0")
        findViewById<TMKGameBoardView>(R.id.re1).setScore("2")
        findViewById<TMKGameBoardView>(R.id.re2).setScore("1")
        findViewById<TMKGameBoardView>(R.id.re3).setScore("0")
        findViewById<TMKGameBoardView>(R.id.ga1).setScore("4")
        findViewById<TMKGameBoardView>(R.id.ga2).setScore("2")
        findViewById<TMKGameBoardView>(R.id.ga3).setScore("1")
        findViewById<TMKGameBoardView>(R.id.ma1).setScore("8")
        findViewById<TMKGameBoardView>(R.id.ma2).setScore("4")
        findViewById<TMKGameBoardView>(R.id.ma3).setScore("2")
        findViewById<TMKGameBoardView>(R.id.pa1).setScore("10")
        findViewById<TMKGameBoardView>(R.id.pa2).setScore("8")
        findViewById<TMKGameBoardView>(R.id.pa3).setScore("4")
    }

    override fun onBackPressed() {
        // Stops the clip download when the user leaves without playing. Starting the game calls
        // finish instead, so the download keeps running.
        TMKClipsDownloadService.stopService(this)
        super.onBackPressed()
    }
}
