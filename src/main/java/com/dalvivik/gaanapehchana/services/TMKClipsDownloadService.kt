/*
 * Loads one game's data for a given game id on the IntentService worker thread and reports
 * progress through RxEvent.source. SHOW_PROGRESS goes out before the blocking call, then either
 * the response followed by HIDE_PROGRESS, or ERROR. The volatile isRunning flag is set when work
 * starts and cleared in onDestroy, which also cancels the pending Retrofit call. Events checked
 * against the flag therefore stop once the service is destroyed. startService always destroys a
 * running instance before starting a new one.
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
import com.dalvivik.gaanapehchana.models.RxTMKData
import com.dalvivik.gaanapehchana.models.event.ClipsEvent
import com.dalvivik.gaanapehchana.models.response.TMKGameResponse
import com.dalvivik.gaanapehchana.rx.RxBus
import com.dalvivik.gaanapehchana.rx.RxEvent
import retrofit2.Call
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.net.URLEncoder

class TMKClipsDownloadService : IntentService("TMKClipsDownloadService") {

    private val tag = "TMKClipsDownload"

    private var request: Call<TMKGameResponse>? = null

    private var totalProgress = 0

    /**
     * Starts at 7 and is recomputed per response as the smaller of the clip count and 7; for
     * example, 3 clips give 3 and 12 clips give 7.
     */
    private var takeFirst = 7

    private var currentProgress = 0

    /**
     * Volatile because onDestroy runs on the main thread while onHandleIntent reads the flag on
     * the worker thread.
     */
    @Volatile private var isRunning = false


    override fun onHandleIntent(intent: Intent) {
        isRunning = true
        val gameId = intent.getStringExtra("gameId")

        RxEvent.source?.onNext(RxTMKData(LoadingStatus.SHOW_PROGRESS))
        request = ApiClient.getClient().getTMKGameData(gameId)

        try {
            // execute blocks, which is allowed only because onHandleIntent runs off the main
            // thread; a non-2xx reply has a null body and goes to the error branch.
            val resp = request?.execute()
            val body = resp?.body()
            if (body != null) onResponse(body) else {
                Log.e(tag, "${resp?.errorBody()}")
                onError(Throwable("something wrong"))
            }

        } catch (e: IOException) {
            // Only IOException is caught here, so any other exception from the call escapes
            // onHandleIntent.
            onError(e)
        }
    }

    private fun onResponse(response: TMKGameResponse) {
        if (!isRunning) return
        try {
            totalProgress = response.lists.clips.size
            takeFirst = Math.min(totalProgress, 7)

            RxEvent.source?.onNext(RxTMKData(response))
            // Checked again because onDestroy may have run while the response event was being
            // delivered.
            if (isRunning)
                RxEvent.source?.onNext(RxTMKData(LoadingStatus.HIDE_PROGRESS))

        } catch (e: Exception) {
            onError(e)
        }
    }

    private fun onError(throwable: Throwable?) {

        Log.d(tag, "api error $throwable")
        if (isRunning)
            RxEvent.source?.onNext(RxTMKData(LoadingStatus.ERROR))
    }


    @Throws(IOException::class)
    private fun startDownloading(clip: TMKGameResponse.Clips, clipsEvent: ClipsEvent) {
        RxBus.publishDownloadingStatus(clipsEvent)

        val url = URL(ConstantsFlavor.CLIPS_URL + URLEncoder.encode(clip.clipFileName, "UTF-8"))
        val stream = url.openStream()
        val dir = File(this.cacheDir.toString() + "/songs")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val file = File(dir, clip.clipFileName)

        stream.copyTo(FileOutputStream(file))

        currentProgress++

        if (isRunning) {
            clipsEvent.status = DownloadingStatus.DONE
            RxBus.publishDownloadingStatus(clipsEvent)

            if (currentProgress == 1) {
                takeFirst = totalProgress
                RxEvent.source!!.onNext(RxTMKData(LoadingStatus.HALF_PROGRESS))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        isRunning = false
        if (request?.isCanceled != true)
            request?.cancel()
    }

    companion object {

        fun startService(context: Context, gameId: String) {
            val intent = Intent(context, TMKClipsDownloadService::class.java)
            intent.putExtra("gameId", gameId)
            // Stopping first destroys any running instance, cancelling its call and silencing its
            // events, so only the newest game id reports.
            context.stopService(intent)
            context.startService(intent)
        }

        /**
         * Returns true only if a running instance was actually stopped.
         */
        fun stopService(context: Context): Boolean {
            val intent = Intent(context, TMKClipsDownloadService::class.java)
            return context.stopService(intent)
        }


    }
}
