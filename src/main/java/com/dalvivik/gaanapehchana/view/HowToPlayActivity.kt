/*
 * HowToPlayActivity shows the rules screen for the game type passed in the intent's "game" extra,
 * setting the matching title, content layout and analytics label.
 */
package com.dalvivik.gaanapehchana.view

import android.os.Bundle
import android.support.v4.widget.NestedScrollView
import android.widget.ImageView
import com.dalvivik.gaanapehchana.BaseActivity
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.enums.GameType
import com.dalvivik.gaanapehchana.utility.EventUtils

class HowToPlayActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_how_to_play)

        findViewById<ImageView>(R.id.backIcon).setOnClickListener {
            finish()
        }

        // The extra must hold a GameType. The else branch covers ASN and every other value, NONE
        // included.
        when (intent.getSerializableExtra("game") as GameType) {
            GameType.TMK -> {
                setupToolbar(R.string.how_to_play_tmk)
                // Inflating with attachToRoot set to true adds the rules content directly inside
                // the scrolling container.
                layoutInflater.inflate(R.layout.content_how_to_play_tmk, findViewById<NestedScrollView>(R.id.container), true)
                EventUtils.logGroupClickEvent("How_To_Play", "game", getString(R.string.tmk_title))
            }
            GameType.BBG -> {
                setupToolbar(R.string.how_to_play_bbg)
                layoutInflater.inflate(R.layout.content_how_to_play_bbg, findViewById<NestedScrollView>(R.id.container), true)
                EventUtils.logGroupClickEvent("How_To_Play", "game", getString(R.string.bbg_title))
            }

            else -> {
                setupToolbar(R.string.how_to_play_asn)
                layoutInflater.inflate(R.layout.content_how_to_play_asn, findViewById<NestedScrollView>(R.id.container), true)
                EventUtils.logGroupClickEvent("How_To_Play", "game", getString(R.string.aursunao_title))
            }
        }
    }
}
