/*
 * Pauses the game and shows a reset confirmation dialog. Its buttons are handled by
 * ResetGameDialogListener, which reaches the activity through this listener's activity field.
 */
package com.dalvivik.gaanapehchana.view

import android.view.View

import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.utility.DialogUtils

internal class ResetGameClickListener(val activity: TMKGameActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.onPause()
        DialogUtils.dialogWithCancelListener(activity, activity.getString(R.string.are_you_sure_reset_game), ResetGameDialogListener(this))
    }

}
