/*
 * LeaderboardActivity shows one of four leaderboards, chosen from a spinner whose selection
 * replaces the fragment in the container. The initial selection comes from the intent's "game"
 * extra. onCreate installs the spinner adapter and listener before getDataFromIntent selects a
 * position, so that selection reaches onItemSelected and loads the first leaderboard. The share
 * icon shares the score once storage permission is held. If it is not held, the icon asks for the
 * permission, and the share happens in onRequestPermissionsResult once it is granted.
 */
package com.dalvivik.gaanapehchana.view

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.dalvivik.gaanapehchana.BaseActivity
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.enums.GameType
import com.dalvivik.gaanapehchana.fragments.leaderboard.LeaderboardFragment
import com.dalvivik.gaanapehchana.utility.DialogUtils
import com.dalvivik.gaanapehchana.utility.EXTERNAL_STORAGE_PC
import com.dalvivik.gaanapehchana.utility.PermissionUtils
import com.dalvivik.gaanapehchana.utility.replaceFragment
import com.dalvivik.gaanapehchana.utility.shareScore

class LeaderboardActivity : BaseActivity(), AdapterView.OnItemSelectedListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leaderboard)
        setupToolbar()
        // This must run before getDataFromIntent. Otherwise the spinner would have no adapter or
        // listener when setSelection is called.
        setUpMenu()
        getDataFromIntent()
        setListener()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    /**
     * Positions follow the order of the leaderboard string array, with 0 as the overall board and
     * 1 to 3 as TMK, BBG and ASN. Any other position only updates the label.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        findViewById<TextView>(R.id.selectedLabel).text = parent?.selectedItem as String
        when (position) {
            0 -> replaceFragment(GameType.NONE, "MasterLeaderboard")
            1 -> replaceFragment(GameType.TMK, "TMKLeaderboard")
            2 -> replaceFragment(GameType.BBG, "BBGLeaderboard")
            3 -> replaceFragment(GameType.ASN, "ASNLeaderboard")
        }
    }

    private fun getDataFromIntent() {
        // A missing extra, or one that is not a GameType, falls back to NONE and selects position
        // 0.
        when (intent?.getSerializableExtra("game") as? GameType ?: GameType.NONE) {
            GameType.TMK -> findViewById<Spinner>(R.id.spinner).setSelection(1)
            GameType.BBG -> findViewById<Spinner>(R.id.spinner).setSelection(2)
            GameType.ASN -> findViewById<Spinner>(R.id.spinner).setSelection(3)
            else -> findViewById<Spinner>(R.id.spinner).setSelection(0)
        }
    }

    private fun setUpMenu() {
        findViewById<Spinner>(R.id.spinner).onItemSelectedListener = this
        findViewById<Spinner>(R.id.spinner).adapter = ArrayAdapter<String>(this, R.layout.item_leaderboard_menu_adapter,
                resources.getStringArray(R.array.leaderboard))
    }

    private fun setListener() {
        findViewById<ImageView>(R.id.closeIcon).setOnClickListener {
            onBackPressed()
        }

        findViewById<ImageView>(R.id.shareIcon).setOnClickListener {
            if (PermissionUtils.checkExternalStoragePermission(this)) {
                shareScore(this)
            } else {
                PermissionUtils.requestExternalStoragePermission(this)
            }
        }
    }

    /**
     * This overload takes a GameType, so the call on the next line, which passes a container id
     * and a fragment, resolves to the shared replaceFragment extension rather than to this method.
     * Each board gets its own tag.
     */
    private fun replaceFragment(gameType: GameType, tag: String) {
        this.replaceFragment(R.id.container, LeaderboardFragment.newInstance(gameType), tag)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Storage permission request made for sharing the score
        if (requestCode == EXTERNAL_STORAGE_PC) {
            // If the permission is granted the share runs right away. If it is denied, a dialog
            // explains why storage access is needed.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                shareScore(this)
            } else {
                DialogUtils.openPermissionDenyDialog(this, getString(R.string.storage_permission_msg))
            }
        }
    }
}
