/*
 * Sends profile edits (name, mobile, country, notification settings, preferences, password and
 * profile picture) to the server through ApiClient, and reports progress and results to an
 * optional ProfileView. updateProfileInfo, updatePassword and changeProfilePic show progress, run
 * the request on a new thread, deliver on the main thread and end in the private onResponse or
 * onError callbacks, which hide progress; the returned Disposable lets the caller cancel.
 * updateNotificationSetting and updatePreference instead return an unsubscribed Single, so the
 * caller owns threading and any UI handling. After a successful name or picture change, the user
 * returned by the server is saved with SessionManager and copied into the Firebase leaderboard
 * nodes.
 */
package com.dalvivik.gaanapehchana.presenter

import android.content.Context
import android.widget.Toast

import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.api.ApiClient
import com.dalvivik.gaanapehchana.firebasehelper.FirebaseNodeRef
import com.dalvivik.gaanapehchana.interfaces.ProfileView
import com.dalvivik.gaanapehchana.models.User
import com.dalvivik.gaanapehchana.models.response.UpdateProfileResponse
import com.dalvivik.gaanapehchana.utility.DialogUtils
import com.dalvivik.gaanapehchana.utility.SessionManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.HashMap

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Both context and view are nullable and every use goes through a null check or safe call, so with
 * either one null the requests still run but the UI or session steps are skipped.
 */
class ProfilePresenter(val context: Context?, val view: ProfileView?) {

    /**
     * user_id, type and full_name are always sent, while mobile and country are added only when
     * non-blank, so blank values are left out rather than sent as empty strings.
     */
    fun updateProfileInfo(user: User?, fullName: String, mobileNo: String, country: String): Disposable {
        view?.showProgress()
        val map = HashMap<String, String>()

        // A null user still sends the request, with an empty user_id.
        val userId = user?.user_id ?: ""
        map["user_id"] = userId
        map["type"] = "updateProfile"
        map["full_name"] = fullName

        if (mobileNo.isNotBlank()) {
            map["mobile"] = mobileNo
        }
        if (country.isNotBlank()) {
            map["country"] = country
        }

        // doOnSuccess sits ahead of observeOn, so the Firebase copy and session save run before
        // onResponse reaches the view on the main thread.
        return ApiClient.getClient().updateProfile(map)
                .doOnSuccess {
                    // The ids and name come from the server's returned user, not from the
                    // arguments.
                    val userId=it.user.user_id
                    updateNameOnFireBase(userId,it.user.fullName)
                    if (context != null) {
                        SessionManager.saveUser(context, it.user)
                    }
                }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onResponse(it) }, { onError(it) })
    }

    /**
     * Nothing is sent until the caller subscribes, and without observeOn the result arrives off
     * the main thread; showProgress and hideProgress are not called on this path.
     */
    fun updateNotificationSetting(user: User, settings: String): Single<UpdateProfileResponse> {
        val map = HashMap<String, String>()
        map["user_id"] = user.user_id
        map["type"] = "updateProfile"
        map["notifications"] = settings

        return ApiClient.getClient().updateProfile(map)
                .subscribeOn(Schedulers.newThread())
    }

    /**
     * Blank decades or difficulty are omitted, so a call with both blank sends only user_id and
     * type.
     */
    fun updatePreference(user: User, decades: String, difficulty: String): Single<UpdateProfileResponse> {
        val map = HashMap<String, String>()
        map["user_id"] = user.user_id
        map["type"] = "updateProfile"

        if (decades.isNotBlank()) {
            map["decades"] = decades
        }
        if (difficulty.isNotBlank()) {
            map["difficulty"] = difficulty
        }

        return ApiClient.getClient().updateProfile(map)
                .subscribeOn(Schedulers.newThread())
    }

    /**
     * oldPassword may be null and is passed through unchanged; success goes to the no-argument
     * onResponse, which also shows a confirmation dialog.
     */
    fun updatePassword(userId: String, oldPassword: String?, newPassword: String): Disposable {
        view?.showProgress()

        return ApiClient.getClient().updatePassword(userId, "change", oldPassword, newPassword)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onResponse() }, { onError(it) })
    }

    fun changeProfilePic(userId: String, filePath: String): Disposable {
        view?.showProgress()

        // The path is not checked here, and the image part is always labelled image/jpeg whatever
        // the file's real format.
        val file = File(filePath)
        val plainText = "text/plain"
        val userIdPart = RequestBody.create(MediaType.parse(plainText), userId)
        val requestBody = RequestBody.create(MediaType.parse("image/jpeg"), file)
        // The file goes in a part named "image" under its own file name, while the user id travels
        // as a separate plain-text part.
        val fileToUpload = MultipartBody.Part.createFormData("image", file.name, requestBody)

        return ApiClient.getClient().uploadProfilePic(userIdPart, fileToUpload)
                .doOnSuccess {
                    val userID = it.user.user_id
                    updatePicOnFireBase(userID,it.user.pic)
                    if (context != null) {
                        SessionManager.saveUser(context, it.user)
                    }
                }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onResponse(it)
                    // The toast appears only after the view has received the response, and only
                    // when a context exists.
                    context?.let { Toast.makeText(it, R.string.profile_pic_updated, Toast.LENGTH_SHORT).show() }
                }, { onError(it) })
    }

    /**
     * Shared success path for the profile and picture updates; progress is hidden before the view
     * gets the response.
     */
    private fun onResponse(response: UpdateProfileResponse) {
        view?.hideProgress()
        view?.onResponse(response)
    }

    /**
     * Only updatePassword uses this overload, which is why the dialog text is specific to password
     * changes.
     */
    private fun onResponse() {
        view?.hideProgress()
        view?.onResponse()
        if (context != null) {
            DialogUtils.openDialog(context, "Password has been changed successfully")
        }
    }

    /**
     * Single error path for all three subscribed requests; the throwable reaches the view
     * unchanged.
     */
    private fun onError(throwable: Throwable) {
        view?.hideProgress()
        view?.onError(throwable)
    }

    // Copies the new name into every leaderboard node, but only if the user already has a lifetime master entry
    private fun updateNameOnFireBase(userId:String, name: String?) {
        // A blank user id or a null or blank name means no Firebase read happens at all.
        if (userId.isNotBlank() && !name.isNullOrBlank()) {
            // A one-time read of the lifetime master node serves as the existence check; the
            // listener fires once and is then removed.
            FirebaseNodeRef.getLifetimeMasterRef(userId).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot?) {
                    // An existing node with no children counts as absent, so no name fields are
                    // created for such users. The twelve writes are independent and none is
                    // awaited, so one failing does not stop the others.
                    if (dataSnapshot != null && dataSnapshot.exists() && dataSnapshot.hasChildren()) {
                        FirebaseNodeRef.getWeeklyTMKScoreRef(userId).child("name").setValue(name)
                        FirebaseNodeRef.getMonthlyTMKScoreRef(userId).child("name").setValue(name)
                        FirebaseNodeRef.getLifetimeTMKScoreRef(userId).child("name").setValue(name)
                        FirebaseNodeRef.getWeeklyBBGScoreRef(userId).child("name").setValue(name)
                        FirebaseNodeRef.getMonthlyBBGScoreRef(userId).child("name").setValue(name)
                        FirebaseNodeRef.getLifetimeBBGScoreRef(userId).child("name").setValue(name)
                        FirebaseNodeRef.getWeeklyASNScoreRef(userId).child("name").setValue(name)
                        FirebaseNodeRef.getMonthlyASNScoreRef(userId).child("name").setValue(name)
                        FirebaseNodeRef.getLifetimeASNScoreRef(userId).child("name").setValue(name)
                        FirebaseNodeRef.getWeeklyMasterRef(userId).child("name").setValue(name)
                        FirebaseNodeRef.getMonthlyMasterRef(userId).child("name").setValue(name)
                        FirebaseNodeRef.getLifetimeMasterRef(userId).child("name").setValue(name)
                    }
                }

                // A cancelled read is ignored, so the name is not copied and nothing is reported.
                override fun onCancelled(databaseError: DatabaseError?) {

                }
            })
        }
    }

    // Copies the new picture into every leaderboard node, but only if the user already has a lifetime master entry
    private fun updatePicOnFireBase(userId:String, pic: String?) {
        // Same guards as the name update; the value written is the pic field from the upload
        // response.
        if (userId.isNotBlank() && !pic.isNullOrBlank()) {
            FirebaseNodeRef.getLifetimeMasterRef(userId).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot?) {
                    if (dataSnapshot != null && dataSnapshot.exists() && dataSnapshot.hasChildren()) {
                        FirebaseNodeRef.getWeeklyTMKScoreRef(userId).child("profileIcon").setValue(pic)
                        FirebaseNodeRef.getMonthlyTMKScoreRef(userId).child("profileIcon").setValue(pic)
                        FirebaseNodeRef.getLifetimeTMKScoreRef(userId).child("profileIcon").setValue(pic)
                        FirebaseNodeRef.getWeeklyBBGScoreRef(userId).child("profileIcon").setValue(pic)
                        FirebaseNodeRef.getMonthlyBBGScoreRef(userId).child("profileIcon").setValue(pic)
                        FirebaseNodeRef.getLifetimeBBGScoreRef(userId).child("profileIcon").setValue(pic)
                        FirebaseNodeRef.getWeeklyASNScoreRef(userId).child("profileIcon").setValue(pic)
                        FirebaseNodeRef.getMonthlyASNScoreRef(userId).child("profileIcon").setValue(pic)
                        FirebaseNodeRef.getLifetimeASNScoreRef(userId).child("profileIcon").setValue(pic)
                        FirebaseNodeRef.getWeeklyMasterRef(userId).child("profileIcon").setValue(pic)
                        FirebaseNodeRef.getMonthlyMasterRef(userId).child("profileIcon").setValue(pic)
                        FirebaseNodeRef.getLifetimeMasterRef(userId).child("profileIcon").setValue(pic)
                    }
                }

                // As with the name update, a cancelled read silently leaves the picture fields
                // unchanged.
                override fun onCancelled(databaseError: DatabaseError?) {

                }
            })
        }
    }
}
