/*
 * Top-level helpers for an Android app: launching activities and swapping fragments, loading
 * images through Glide, screen measurements, a network check, logging out, formatting durations,
 * sharing a screenshot of the current screen, reading a country list from a bundled JSON asset,
 * and small view animations. Most helpers take a nullable Activity or Context and quietly do
 * nothing when it is null. Logout, sharing and asset reading chain several steps, and any null or
 * caught exception ends the chain early with at most a log line.
 */
package com.dalvivik.gaanapehchana.utility

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.Environment
import android.support.annotation.IdRes
import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.dalvivik.gaanapehchana.GlideApp
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.helper.Flip3dAnimation
import com.dalvivik.gaanapehchana.helper.MyBounceInterpolator
import com.dalvivik.gaanapehchana.models.Countries
import com.dalvivik.gaanapehchana.models.Country
import com.dalvivik.gaanapehchana.models.Preference
import com.dalvivik.gaanapehchana.models.response.PlayList
import com.dalvivik.gaanapehchana.view.HomeActivity
import com.dalvivik.gaanapehchana.widget.RoundedCornersTransformation
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.gson.Gson

import io.realm.Realm

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.Locale
import java.util.concurrent.TimeUnit

inline fun <reified T : Activity> Activity.startActivity() {
    startActivity(Intent(this, T::class.java))
}

/**
 * The caller's Intent is retargeted in place with setClass rather than copied. resultCode is
 * passed as the request code, and the default of -1 means the launch is treated as a plain start
 * with no result returned.
 */
inline fun <reified T : Activity> Activity.startIntentActivity(result: Intent, resultCode: Int = -1) {
    startActivityForResult(result.also { it.setClass(this, T::class.java) }, resultCode)
}

/**
 * NEW_TASK together with CLEAR_TASK removes every activity in the current task, so HomeActivity
 * becomes the only screen. A null activity does nothing.
 */
fun startHomeActivity(activity: Activity?) {
    activity?.let {
        with(Intent()) {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            setClass(it, HomeActivity::class.java)
            activity.startActivityForResult(this, -1)
        }
    }
}

fun AppCompatActivity.replaceFragment(
        @IdRes containerViewId: Int, fragment: Fragment,
        tag: String, addToBackStack: Boolean = false
) {
    val fragmentManager = supportFragmentManager
    val fragmentTransaction = fragmentManager.beginTransaction().replace(containerViewId, fragment, tag)
    if (addToBackStack) {
        fragmentTransaction.addToBackStack(tag)
    }
    // commitAllowingStateLoss lets the swap run even after the activity has saved its state, at
    // the cost that the change can be lost if the activity is later restored.
    fragmentTransaction.commitAllowingStateLoss()
}

/**
 * Measures the tight glyph bounds of the current text with the view's own paint, so padding and
 * the view's layout width play no part.
 */
val TextView.textWidth: Int
    get() {
        val bounds = Rect()
        val textPaint = this.paint
        textPaint.getTextBounds(this.text.toString(), 0, text.length, bounds)
        return bounds.width()
    }

fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}

fun Activity.showToast(@StringRes resId: Int, duration: Int = Toast.LENGTH_LONG) {
    showToast(getString(resId), duration)
}

fun Activity.showToast(msg: String, duration: Int = Toast.LENGTH_LONG) {
    Toast.makeText(this, msg, duration).show()
}

/**
 * DiskCacheStrategy.ALL keeps both the source and the transformed image on disk, so repeat loads
 * of the same url skip the network.
 */
fun ImageView.loadUrl(url: String?, placeholder: Int = R.drawable.ic_avater) {
    GlideApp.with(this)
            .load(url ?: "")
            .dontAnimate()
            .placeholder(placeholder)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(this)
}

fun ImageView.loadCircleImage(url: String?, placeholder: Int = R.drawable.ic_avater) {
    GlideApp.with(this)
            .load(url ?: "")
            .circleCrop()
            .placeholder(placeholder)
            .into(this)
}

/**
 * radius is in dp and converted to pixels before cropping; for example the default 10 on a
 * density-2.0 screen gives 20 px corners.
 */
fun ImageView.loadRoundedImage(url: String?, radius: Int = 10) {
    GlideApp.with(this)
            .load(url ?: "")
            .dontAnimate()
            .transform(
                    MultiTransformation(
                            RoundedCornersTransformation(
                                    dp2px(radius),
                                    0
                            )
                    )
            )
            .placeholder(R.drawable.ic_songs_placeholder)
            .into(this)
}

/**
 * Uses the system resources, not an activity's, so the values describe the whole display
 * regardless of any window or configuration override.
 */
fun getDisplayMetrics(): DisplayMetrics {
    return Resources.getSystem().displayMetrics
}

fun getDeviceWidth(): Int {
    return getDisplayMetrics().widthPixels
}

fun getDeviceHeight(): Int {
    return getDisplayMetrics().heightPixels
}

/**
 * Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 =
 * 5.0, so 5 px.
 */
fun dp2px(dp: Int): Int {
    return (dp * getDisplayMetrics().density + 0.5f).toInt()
}

/**
 * The JvmName is needed because this nullable-receiver extension and the function below would both
 * compile to isNetworkAvailable(Context) on the JVM. A null receiver returns false.
 */
@JvmName("isContextNetworkAvailable")
fun Context?.isNetworkAvailable() = this != null && isNetworkAvailable(this)

fun isNetworkAvailable(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork = cm.activeNetworkInfo
    // activeNetworkInfo is null when there is no default network, so the result is true only when
    // one exists and reports itself connected.
    return activeNetwork != null && activeNetwork.isConnected
}

/**
 * Loads from assets/font/<name>. If the asset is missing, the existing typeface is kept and only a
 * debug log is written.
 */
fun TextView.addFont(name: String) {
    try {
        typeface = Typeface.createFromAsset(context.assets, "font/$name")
    } catch (e: Exception) {
        Log.d("fontError", ": @e")
    }
}

/**
 * All steps share one try, so an exception in an earlier step skips every later one; for example,
 * a failure in the Google sign-out leaves the session preferences and Realm data in place.
 */
fun logoutFromApp(context: Context) {
    try {
        logoutFromGoogle(context)
        MusicPlayer.stopMusicService()
        LoginManager.getInstance().logOut()
        SessionManager.clearPreferences(context)
        // The delete of all Preference and PlayList objects runs in a single transaction, and use
        // closes this Realm instance afterwards.
        Realm.getDefaultInstance().use {
            it.executeTransaction { realm ->
                realm.delete(Preference::class.java)
                realm.delete(PlayList::class.java)
            }
        }
    } catch (e: Exception) {
        Log.d("Error", "in logout $e")
    }
}

fun logoutFromGoogle(context: Context) {
    val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()
    // signOut returns a Task that is not awaited, so it may finish after this function returns.
    GoogleSignIn.getClient(context, options).signOut()
}

/**
 * durationMs defaults to the receiver. For example, 125000 ms gives 2 minutes and 125 - 120 = 5
 * seconds, so "02:05". Minutes are not wrapped into hours, so 3900000 ms gives "65:00".
 */
fun Long.getDurationString(durationMs: Long = this): String {
    return "%02d:%02d".format(
            Locale.getDefault(),
            TimeUnit.MILLISECONDS.toMinutes(durationMs),
            TimeUnit.MILLISECONDS.toSeconds(durationMs) -
                    TimeUnit.MINUTES.toSeconds(
                            TimeUnit.MILLISECONDS.toMinutes(durationMs)
                    )
    )
}

/**
 * Returns an empty string if the package lookup fails.
 */
fun getAppVersion(context: Context): String {
    val applicationPackageName = context.packageName
    val pm = context.packageManager
    var appVersion: String
    try {
        appVersion = pm.getPackageInfo(applicationPackageName, 0).versionName
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
        appVersion = ""
    }
    return appVersion
}

/**
 * The bitmap is copied while the drawing cache is on, because turning the cache off releases it.
 */
fun getScreenShot(view: View): Bitmap? {
    val screenView = view.rootView
    screenView.isDrawingCacheEnabled = true
    val bitmap = Bitmap.createBitmap(screenView.drawingCache)
    screenView.isDrawingCacheEnabled = false
    return bitmap
}

/**
 * Creates a Screenshots folder under the external storage root if needed. PNG is lossless, so the
 * quality value of 80 has no effect. Any exception yields null.
 */
private fun saveToSDCard(bitmap: Bitmap, fileName: String): File? {
    try {
        val dir = File(Environment.getExternalStorageDirectory().absolutePath + "/Screenshots")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val file = File(dir, fileName)
        FileOutputStream(file).use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, out)
        }
        return file
    } catch (e: Exception) {
        Log.d("error", e.toString())
        return null
    }
}

/**
 * Data flows from the activity's content view to a bitmap, then to a file, then to a content URI,
 * and finally into an ACTION_SEND chooser. A null at any step ends the chain without feedback.
 */
fun shareScore(activity: Activity?) {
    activity?.let {
        val screenShot = it.window?.decorView?.findViewById<View>(android.R.id.content)
        ?.let { content -> getScreenShot(content) }
        screenShot?.let { image ->
            val file = saveToSDCard(image, "score.jpg")
            file?.let {
                // The authority string has to match a FileProvider declared by the app, or
                // getUriForFile throws.
                val fileUri = FileProvider.getUriForFile(activity, "com.dalvivik.gaanapehchana.provider", it)
                val i = with(Intent(Intent.ACTION_SEND)) {
                    type = "image/*"
                    putExtra(Intent.EXTRA_STREAM, fileUri)
                }
                try {
                    activity.startActivity(Intent.createChooser(i, "Share Screenshot"))
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(activity, "No App Available", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}

/**
 * The buffer is sized from available() and decoded with the platform default charset. Returns null
 * on an IOException or when the activity or asset is null.
 */
private fun loadJSONFromAsset(activity: Activity?): String? {
    var json: String? = null
    try {
        activity?.assets?.open("Countries.json")?.let { inputStream ->
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            json = String(buffer, Charset.defaultCharset())
        }
    } catch (ex: IOException) {
        ex.printStackTrace()
        return null
    }
    return json
}


/**
 * Returns an empty list when the asset can't be read or Gson parses it to null.
 */
fun getAllCountries(activity: Activity?): List<Country> {
    val jsonStr = loadJSONFromAsset(activity) ?: return emptyList()
    val data = Gson().fromJson(jsonStr, Countries::class.java)
    return data?.countries ?: emptyList()
}

/**
 * When no view has focus, currentFocus is null and the resulting exception is caught and logged,
 * so the call does nothing.
 */
fun hideKeyboard(activity: Activity?) {
    try {
        (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(activity.currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    } catch (e: Exception) {
        Log.e("Error", ":$e")
    }
}

/**
 * The parameter defaults to the receiver, so imageView.addBounceEffect() animates that view. A
 * null view does nothing.
 */
fun ImageView?.addBounceEffect(view: ImageView? = this) {
    view?.let { imageButton ->
        val myAnim = AnimationUtils.loadAnimation(imageButton.context, R.anim.bounce)
        val interpolator = MyBounceInterpolator(0.2, 20.0)
        myAnim.interpolator = interpolator
        imageButton.startAnimation(myAnim)
    }
}

/**
 * The pivot is the view's centre, measured when this is called. Before layout, width and height
 * are 0, so the pivot falls at the top-left corner. The defaults flip the view 180 degrees over
 * 700 ms with an accelerating curve.
 */
fun ImageView?.applyRotation(view: ImageView? = this, start: Float = 0f, end: Float = 180f) {
    view?.let {
        // Find the center of image
        val centerX = it.width / 2.0f
        val centerY = it.height / 2.0f

        // Create a new 3D rotation with the supplied parameter
        val rotation = Flip3dAnimation(start, end, centerX, centerY)
        rotation.duration = 700
        rotation.interpolator = AccelerateInterpolator()

        view.startAnimation(rotation)
    }
}
