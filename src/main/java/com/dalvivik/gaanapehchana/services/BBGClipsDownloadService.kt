/*
 * An IntentService that fetches BBG game data for the saved decades and difficulty. It publishes
 * the data, then HIDE_PROGRESS or ERROR, through one RxBBGEvent on RxBus's process channel.
 * isRunning, set per intent and cleared in onDestroy, suppresses publications after a stop, and
 * onDestroy cancels the pending request. The clip download path writes to cacheDir/songs and
 * reports on the downloading channel, which each run replaces.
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
import com.dalvivik.gaanapehchana.models.event.RxBBGEvent
import com.dalvivik.gaanapehchana.models.response.BBGameResponse
import com.dalvivik.gaanapehchana.presenter.PreferencePresenter
import com.dalvivik.gaanapehchana.rx.RxBus

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.net.URLEncoder

import retrofit2.Call

class BBGClipsDownloadService : IntentService("BBGClipsDownloadService") {

  private val tag = "BBGClipsDownload"
  /**
   * Volatile because onDestroy clears it on the main thread while the worker thread handling
   * intents reads it.
   */
  @Volatile private var isRunning = false
  /**
   * Kept so onDestroy can cancel a call still blocking the worker thread.
   */
  private var request: Call<BBGameResponse>? = null
  private var totalProgress = 0
  private var currentProgress = 0
  private var takeFirst = 5
  private val presenter = PreferencePresenter()
  private val rxBBGEvent = RxBBGEvent()

  override fun onHandleIntent(intent: Intent) {
    isRunning = true
    // Starts a new replay channel so earlier runs' clip statuses aren't replayed to new listeners.
    RxBus.updateDownloadingSubject()
    RxBus.publish(rxBBGEvent)

    request = ApiClient.getClient().getBBGData(presenter.getDecadesAndDifficulty())
    try {
      // Blocks the worker thread. Cancelling from onDestroy surfaces here as IOException.
      val response = request?.execute()
      val data = response?.body()
      // A null body, as on a non-2xx reply, becomes a generic error.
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

  private fun onResponse(response: BBGameResponse) {
    if (!isRunning) return
    // A nonzero error field is a server-reported failure carried inside a successful HTTP reply.
    if (response.error != 0) {
      return onError(Throwable(response.message))
    }
    RxBus.publish(rxBBGEvent.setData(response))
    // Rechecked since onDestroy may run after the data is published.
    if (isRunning) {
      RxBus.publish(rxBBGEvent.setLoadingStatus(LoadingStatus.HIDE_PROGRESS))
    }
  }

  private fun onError(throwable: Throwable) {
    Log.d(tag, "api error $throwable")
    // A stopped run's cancelled request is no error of the run that follows it.
    if (isRunning)
      RxBus.publish(rxBBGEvent.setLoadingStatus(LoadingStatus.ERROR))
  }

  private fun startDownloading(clip: Clips, clipsEvent: ClipsEvent) {
    // Publishes the clip's event in its incoming status before the download starts, then again
    // with DONE or ERROR.
    RxBus.publishDownloadingStatus(clipsEvent)
    try {
      // Form encoding turns "a b.mp3" into "a+b.mp3" in the URL, while the file keeps the raw
      // name.
      val url = ConstantsFlavor.CLIPS_URL + URLEncoder.encode(clip.details.clipFileName, "UTF-8")
      val inStream = URL(url).openStream()
      val dir = File(cacheDir.toString() + "/songs")
      if (!dir.exists()) {
        dir.mkdirs()
      }
      val file = File(dir, clip.details.clipFileName)
      inStream.copyTo(FileOutputStream(file))
      // Incremented regardless of isRunning; onDestroy sets it back to 0.
      currentProgress += 1

      if (isRunning) {
        clipsEvent.status = DownloadingStatus.DONE
        RxBus.publishDownloadingStatus(clipsEvent)
        // Only the first saved clip of this instance triggers HALF_PROGRESS.
        if (currentProgress == 1) {
          RxBus.publish(rxBBGEvent.setLoadingStatus(LoadingStatus.HALF_PROGRESS))
          takeFirst = totalProgress
        }
      }
    } catch (e: Exception) {
      Log.d(tag, "error $e")
      // Unlike ASNClipsDownloadService, failures after a stop are not published.
      if (isRunning) {
        clipsEvent.status = DownloadingStatus.ERROR
        RxBus.publishDownloadingStatus(clipsEvent)
      }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // Cleared before cancelling, so the IOException from the cancelled call is not reported as
    // ERROR.
    isRunning = false
    if (request != null && !request!!.isCanceled) {
      request?.cancel()
    }
    currentProgress = 0
  }

  companion object {
    /**
     * Stopping first ends the running instance and cancels its request before the new intent runs.
     */
    fun startService(context: Context) {
      val intent = Intent(context, BBGClipsDownloadService::class.java)
      context.stopService(intent)
      context.startService(intent)
    }

    /**
     * True only if an instance was running and got stopped.
     */
    fun stopService(context: Context): Boolean {
      return context.stopService(Intent(context, BBGClipsDownloadService::class.java))
    }
  }
}
