/*
 * Handles the reset confirmation dialog. The positive button dismisses it and resets the game. The
 * negative button dismisses it and resumes the game that was paused before the dialog opened. Any
 * other button value does nothing.
 */
package com.dalvivik.gaanapehchana.view

import android.content.DialogInterface

internal class ResetGameDialogListener(private val clickListener: ResetGameClickListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                dialog.dismiss()
                clickListener.activity.onGameReset()
            }
            DialogInterface.BUTTON_NEGATIVE -> {
                dialog.dismiss()
                clickListener.activity.onResume()
            }
        }
    }
}
