/*
 * Checks and requests runtime permissions through ActivityCompat for storage and camera. The
 * result arrays later handed back to the activity can be checked with verifyPermissions.
 */
package com.dalvivik.gaanapehchana.utility

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat

object PermissionUtils {

    private fun checkPermission(context: Context, permission: String): Boolean =
            ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * The vararg arrives as an array, and the request code is passed back to the activity's
     * permission callback.
     */
    private fun requestPermission(activity: Activity, requestCode: Int, vararg permission: String) =
            ActivityCompat.requestPermissions(activity, permission, requestCode)

    /**
     * For example [GRANTED, DENIED] gives false and [GRANTED, GRANTED] gives true. An empty array,
     * which a cancelled request can produce, also gives false.
     */
    fun verifyPermissions(grantResults: IntArray): Boolean {
        // At least one result must be checked.
        if (grantResults.isEmpty())
            return false
        // Verify that each required permission has been granted, otherwise return false.
        return grantResults.none { it != PackageManager.PERMISSION_GRANTED }
    }

    fun checkExternalStoragePermission(context: Context): Boolean =
            checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Uses EXTERNAL_STORAGE_PC as the request code, so the result callback must match on that
     * constant.
     */
    fun requestExternalStoragePermission(activity: Activity) =
            requestPermission(activity, EXTERNAL_STORAGE_PC, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun checkCameraPermission(context: Context): Boolean =
            checkPermission(context, Manifest.permission.CAMERA)

}
