/*
 * Static helpers that build and show AlertDialogs using the app's dialog themes. The many
 * openDialog overloads lead into two builders. One shows a single positive button and the other
 * shows positive and negative buttons; the shorter overloads only fill in labels, cancelability
 * and the listener. The upgrade dialog inflates its own layout, and the permission dialog sends
 * the user to this app's settings screen.
 */
package com.dalvivik.gaanapehchana.utility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.dalvivik.gaanapehchana.R;

public class DialogUtils {

    /**
     * An isForce of 0 adds the "remind later" button. Any other value leaves only the upgrade
     * button, and since the dialog is not cancelable, back press or an outside touch cannot close
     * it. Both buttons share onClickListener, which tells them apart by its which argument.
     */
    public static void openUpgradeDialog(Context mContext, int isForce, DialogInterface.OnClickListener onClickListener) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_app_upgrade, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.UpgradeDialogTheme);
        builder.setView(v);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.upgrade_now, onClickListener);
        if (isForce == 0)
            builder.setNegativeButton(R.string.remind_later, onClickListener);
        AlertDialog dialog = builder.create();
        // Requested after create() but before show(), since a window feature has to be requested
        // before the dialog installs its content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    /**
     * The default listener only cancels, so pressing OK just closes the dialog.
     */
    public static void openDialog(Context mContext, String msg) {
        openDialog(
                mContext,
                msg,
                (dialog, which) -> dialog.cancel());
    }

    /**
     * Not cancelable, so the user has to press OK, and that press reaches onClickListener.
     */
    public static void openDialog(Context mContext, String msg, DialogInterface.OnClickListener onClickListener) {
        openDialog(mContext, R.string.ok, msg, false, onClickListener);
    }

    public static void openDialog(Context mContext, String msg, boolean isCancelable, DialogInterface.OnClickListener onClickListener) {
        openDialog(mContext, R.string.ok, msg, isCancelable, onClickListener);
    }

    /**
     * positiveButtonText is a string resource id, not literal text.
     */
    public static void openDialog(Context mContext, int positiveButtonText, String msg, boolean isCancelable, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.DialogTheme);
        builder.setMessage(msg)
                .setPositiveButton(positiveButtonText, onClickListener);
        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(isCancelable);
        dialog.show();
    }

    /**
     * Only the OK press reaches onClickListener; Cancel just cancels the dialog. dialogWithYesNo
     * works the same way with Yes and No labels.
     */
    public static void dialogWithOKCancel(Context mContext, String msg, DialogInterface.OnClickListener onClickListener) {
        openDialog(mContext, R.string.ok, R.string.cancel, msg, onClickListener, false);
    }

    public static void dialogWithYesNo(Context mContext, String msg, DialogInterface.OnClickListener onClickListener) {
        openDialog(mContext, R.string.yes, R.string.no, msg, onClickListener, false);
    }

    /**
     * Yes and No both reach onClickListener, which has to check which to tell them apart.
     */
    public static void dialogWithCancelListener(Context mContext, String msg, DialogInterface.OnClickListener onClickListener) {
        openDialog(mContext, R.string.yes, R.string.no, msg, onClickListener, true);
    }

    /**
     * When isClickOnCancel is true, the negative button also calls onClickListener; when false, it
     * gets its own listener that only cancels. Cancelability is left at the AlertDialog default,
     * so back press can also close it.
     */
    public static void openDialog(Context mContext, int positiveButtonText, int negativeButtonText, String msg, DialogInterface.OnClickListener onClickListener, boolean isClickOnCancel) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.DialogTheme);

        builder.setMessage(msg)
                .setPositiveButton(positiveButtonText, onClickListener);

        if (isClickOnCancel)
            builder.setNegativeButton(negativeButtonText, onClickListener);
        else
            builder.setNegativeButton(negativeButtonText,
                    (dialog, which) -> dialog.cancel());

        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }


    /**
     * Unlike the other dialogs, it keeps a title, taken from a string resource.
     */
    public static void openPermissionDenyDialog(Context mContext, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.DialogTheme);
        builder.setTitle(R.string.permissions_needed);
        builder.setMessage(msg)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.cancel();
                    // Opens the system app-details screen for this app's own package, where the
                    // user can grant the permissions.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", mContext.getPackageName(), null));
                    // NEW_TASK lets startActivity work when mContext is not an Activity, such as
                    // an application context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                });
        AlertDialog dialog = builder.create();
        dialog.show();

    }
}
