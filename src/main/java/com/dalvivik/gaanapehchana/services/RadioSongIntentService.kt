/*
 * An IntentService with static start and stop helpers callable from Java. Each intent checks for
 * an available network and a session user with a user id, and returns early when the user or the
 * id is missing.
 */
package com.dalvivik.gaanapehchana.services

import android.app.IntentService
import android.content.Context
import android.content.Intent

import com.dalvivik.gaanapehchana.utility.SessionManager
import com.dalvivik.gaanapehchana.utility.isNetworkAvailable

class RadioSongIntentService : IntentService("RadioSongIntentService") {
  override fun onHandleIntent(intent: Intent?) {
    if (isNetworkAvailable(this)) {
      // A missing session user ends handling of this intent.
      val user = SessionManager.getUser(this)
          ?: return
      if (user.user_id == null) {
        return
      }
    }
  }

  companion object {
    @JvmStatic
    fun startRadioSongIntentService(context: Context) {
      val intent = Intent(context, RadioSongIntentService::class.java)
      context.startService(intent)
    }

    @JvmStatic
    fun stopRadioSongIntentService(context: Context) {
      // Matches the service by class, so it stops whichever instance startRadioSongIntentService
      // launched.
      val intent = Intent(context, RadioSongIntentService::class.java)
      context.stopService(intent)
    }
  }
}
