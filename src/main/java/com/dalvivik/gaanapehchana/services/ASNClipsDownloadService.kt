/*
 * An IntentService that fetches game data for the session user's saved decades and difficulty. It
 * publishes that data, then loading states, on RxBus's process channel, always through one
 * RxASNEvent. isRunning is set when an intent starts and cleared in onDestroy, and it gates most
 * publications, so a stopped run mostly stays silent. onDestroy also cancels the request in
 * flight. Clips are saved under cacheDir/songs, and each clip's status goes on the downloading
 * channel, which every run renews.
 */
package com.dalvivik.gaanapehchana.services

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.util.Log

import com.dalvivik.gaanapehchana.ConstantsFlavor
import com.dalvivik.gaanapehchana.api.ApiClient
import com.dalvivik.gaanapehchana.enums.DownloadingStatus
import com.dalvivik.gaanapehchana.enums.LoadingStatus
import com.dalvivik.gaanapehchana.models.common_response.Clips
import com.dalvivik.gaanapehchana.models.event.ClipsEvent
import com.dalvivik.gaanapehchana.models.event.RxASNEvent
import com.dalvivik.gaanapehchana.models.response.ASNGameResponse
import com.dalvivik.gaanapehchana.presenter.PreferencePresenter
import com.dalvivik.gaanapehchana.rx.RxBus
import com.dalvivik.gaanapehchana.utility.SessionManager

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.net.URLEncoder

import retrofit2.Call

class ASNClipsDownloadService : IntentService("ASNClipsDownloadService") {

  private val tag = "ASNClipsDownload"
  /**
   * Volatile because onDestroy clears it on the main thread while the worker thread running
   * onHandleIntent reads it.
   */
  @Volatile private var isRunning = false
  /**
   * Kept so onDestroy can cancel a call still blocking the worker thread.
   */
  private var request: Call<ASNGameResponse>? = null
  private var totalProgress = 0
  private var currentProgress = 0
  private var takeFirst = 5
  private val presenter = PreferencePresenter()
  private val rxASNEvent = RxASNEvent()

  override fun onHandleIntent(intent: Intent) {
    // Set before anything is published, so onResponse and onError treat this run as live.
    isRunning = true
    // A fresh replay channel keeps clip statuses from an earlier run from reaching new listeners.
    RxBus.updateDownloadingSubject()
    RxBus.publish(rxASNEvent)

    request = ApiClient.getClient().getAursunaoGameData(
        SessionManager.getUser(this).user_id,
        presenter.getDecadesAndDifficulty()
    )

    try {
      // execute() blocks this worker thread. A cancel from onDestroy makes it throw IOException,
      // which is routed to onError.
      val response = request?.execute()
      val data = response?.body()
      // A null body, as with a non-2xx reply, is logged and reported as an error.
      if (data != null) {
        onResponse(data)
      } else {
        Log.e(tag, "" + response?.errorBody())
        onError(Throwable("something wrong"))
      }
    } catch (e: IOException) {
      onError(e)
    }
  }

  private fun onResponse(response: ASNGameResponse) {
    // Drops a reply that arrives after onDestroy.
    if (!isRunning) return
    try {
      // A nonzero error field means a server-side failure even though the HTTP call succeeded. Its
      // message becomes the error.
      if (response.error != 0) {
        return onError(Throwable(response.message))
      }
      RxBus.publish(rxASNEvent.setData(response))
      // Checked again because onDestroy may run between the two publishes.
      if (isRunning) {
        RxBus.publish(rxASNEvent.setLoadingStatus(LoadingStatus.HIDE_PROGRESS))
      }
    } catch (e: Exception) {
      // Subscribers run synchronously inside onNext, so an exception thrown by a listener also
      // ends up here as ERROR.
      onError(e)
    }
  }

  private fun onError(throwable: Throwable) {
    Log.d(tag, "api error $throwable")
    // A stopped run's cancelled request is no error of the run that follows it.
    if (isRunning)
      RxBus.publish(rxASNEvent.setLoadingStatus(LoadingStatus.ERROR))
  }

  private fun startDownloading(clip: Clips, clipsEvent: ClipsEvent) {
    try {
      // URLEncoder uses form encoding, so "a b.mp3" is requested as "a+b.mp3" but saved as "a
      // b.mp3".
      val url = ConstantsFlavor.CLIPS_URL + URLEncoder.encode(clip.details.clipFileName, "UTF-8")
      val inStream = URL(url).openStream()
      val dir = File(cacheDir.toString() + "/songs")
      if (!dir.exists()) {
        dir.mkdirs()
      }
      val file = File(dir, clip.details.clipFileName)
      inStream.copyTo(FileOutputStream(file))
      // Counted even after a stop; only the publications below depend on isRunning.
      currentProgress += 1

      if (isRunning) {
        clipsEvent.status = DownloadingStatus.DONE
        RxBus.publishDownloadingStatus(clipsEvent)
        // The first saved clip moves loading to HALF_PROGRESS. currentProgress resets only in
        // onDestroy, so this fires once per service instance.
        if (currentProgress == 1) {
          RxBus.publish(rxASNEvent.setLoadingStatus(LoadingStatus.HALF_PROGRESS))
          takeFirst = totalProgress
        }
      }
    } catch (e: Exception) {
      Log.d(tag, "error $e")
      // Unlike DONE, ERROR is published whether or not the run is still live.
      clipsEvent.status = DownloadingStatus.ERROR
      RxBus.publishDownloadingStatus(clipsEvent)
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // Cleared first so that worker-thread publications checking it stop from here on.
    isRunning = false
    if (request != null && !request!!.isCanceled) {
      request?.cancel()
    }
    currentProgress = 0
  }

  companion object {
    /**
     * Stopping first runs the old instance's onDestroy, cancelling its request, so the new intent
     * starts a fresh run.
     */
    fun startService(context: Context) {
      val intent = Intent(context, ASNClipsDownloadService::class.java)
      context.stopService(intent)
      context.startService(intent)
    }

    /**
     * Returns Context.stopService's result: true only if a running service was stopped.
     */
    fun stopService(context: Context): Boolean {
      return context.stopService(Intent(context, ASNClipsDownloadService::class.java))
    }
  }
}
