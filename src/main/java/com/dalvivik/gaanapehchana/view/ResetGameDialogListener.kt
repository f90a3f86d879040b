package com.dalvivik.gaanapehchana.view

import android.content.DialogInterface

internal class ResetGameDialogListener(private val click: ResetGameClickListener) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        // Confirming resets the game; cancelling resumes the game paused by
        // ResetGameClickListener.
        when (i) {
            DialogInterface.BUTTON_POSITIVE -> {
                di.dismiss()
                click.activity.onGameReset()
            }
            DialogInterface.BUTTON_NEGATIVE -> {
                di.dismiss()
                click.activity.onResume()
            }
        }
    }
}
