/*
 * Sends the user's identity and analytics events to the app's Mixpanel instance. setCurrentUser
 * pushes the signed-in user's profile. The two log methods pass everything to logEventOnMixpanel,
 * which builds a JSON object with an optional property, the screen name and a timestamp before
 * tracking the event. logTimeEvent starts Mixpanel's timer for an action, so a later track of that
 * same name includes the elapsed time.
 */
package com.dalvivik.gaanapehchana.utility

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.dalvivik.gaanapehchana.DalviVikApp
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

private const val TAG = "EventUtils"

object EventUtils {

    fun setCurrentUser(context: Context) {
        val user = SessionManager.getUser(context)
        // Nothing is sent when SessionManager has no stored user.
        user?.let {
            DalviVikApp.sMixPanel.identify(it.user_id)
            val data = hashMapOf<String, Any>().apply {
                put(NAME, it.fullName)
                put(EMAIL, it.email)
                if (!TextUtils.isEmpty(it.pic)) {
                    put(PHOTO, it.pic)
                }
                if (!TextUtils.isEmpty(it.country) && !TextUtils.isEmpty(it.mobileNumber)) {
                    // The two parts are joined with no separator, so country "91" and mobile
                    // "12345" give "9112345".
                    put(PHONE, it.country + it.mobileNumber)
                }
            }
            DalviVikApp.sMixPanel.people.apply {
                // The people profile is identified with the same user_id as the events, which ties
                // setMap's properties to that user.
                identify(it.user_id)
                setMap(data)
            }
        }
    }

    fun logClickEvent(action: String, screenName:String="") {
        logEventOnMixpanel(action, null, null, screenName)
    }


    fun logGroupClickEvent(action: String, propertyKey: String, propertyName: String, screenName:String="") {
        logEventOnMixpanel(action, propertyKey, propertyName, screenName)

    }
    fun logTimeEvent(action: String ){
        DalviVikApp.sMixPanel.timeEvent(action)
    }

    private fun logEventOnMixpanel(action: String, propertyKey: String?, propertyName: String?, screenName:String) {
        try {
            val eventJsonObject = JSONObject()
            // The property is added only when both the key and the value are non-empty;
            // logClickEvent passes nulls, so its events carry only the screen name and the date.
            if (!TextUtils.isEmpty(propertyKey) && !TextUtils.isEmpty(propertyName)) {
                eventJsonObject.put(propertyKey, propertyName)
            }
            if(screenName.isNotBlank()){
                eventJsonObject.put(WHERE, screenName)
            }
            eventJsonObject.put(DATE, Date())
            DalviVikApp.sMixPanel.track(action, eventJsonObject)
        }catch (e: JSONException){
            e.printStackTrace()
            Log.e(TAG, "maxPanel:$e")
        }
    }
}

private const val NAME = "name"
private const val EMAIL = "Email"
private const val PHOTO = "Photo"
private const val DATE = "date"
private const val WHERE = "screenName"
private const val PHONE = "phone"
