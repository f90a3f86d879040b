package com.dalvivik.gaanapehchana.helper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import java.io.File
import java.io.FileOutputStream

/**
 * Lets the user take a photo or choose one from the gallery, and turns the result into a local
 * file path.
 */
object ImagePicker {

    private const val REQUEST_PICK_IMAGE = 234
    private const val AUTHORITY = "com.dalvivik.gaanapehchana.provider"

    /**
     * Opens a chooser of the gallery with the camera offered beside it. The camera writes to a
     * file in the cache dir, shared through the app's FileProvider.
     */
    fun pickImage(fragment: Fragment, title: String) {
        val context = fragment.context ?: return
        val cameraFile = cameraFile(context).apply { delete() }
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, AUTHORITY, cameraFile))
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        val chooser = Intent.createChooser(galleryIntent, title)
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
        fragment.startActivityForResult(chooser, REQUEST_PICK_IMAGE)
    }

    /**
     * Returns the picked image's path, or null when the result is not a successful pick. A gallery
     * image is copied into the cache dir first; a camera photo is already there.
     */
    fun getImageFromResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): String? {
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != Activity.RESULT_OK) return null
        val uri = data?.data
        if (uri == null) {
            val photo = cameraFile(activity)
            return if (photo.length() > 0) photo.absolutePath else null
        }
        val copy = File(activity.cacheDir, "picked_image.jpg")
        val input = activity.contentResolver.openInputStream(uri) ?: return null
        input.use { FileOutputStream(copy).use { out -> it.copyTo(out) } }
        return copy.absolutePath
    }

    private fun cameraFile(context: Context) = File(context.cacheDir, "camera_image.jpg")
}
