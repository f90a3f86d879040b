/*
 * Builds a Completable that stops the three clip download services and then deletes the cached
 * songs directory. The subscriber gets onComplete, or onError with any exception thrown along the
 * way.
 */
package com.dalvivik.gaanapehchana.rx

import android.content.Context
import android.util.Log

import com.dalvivik.gaanapehchana.services.ASNClipsDownloadService
import com.dalvivik.gaanapehchana.services.BBGClipsDownloadService
import com.dalvivik.gaanapehchana.services.TMKClipsDownloadService

import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

import java.io.File

object RxDeleteSongsCache {
  fun deleteSongsCache(context: Context): Completable {
    return Completable.create {
      try {
        // Stopping the services runs each one's onDestroy, which cancels its pending API request
        // before the files go.
        stopAllServices(context)
        val file = File(context.cacheDir.toString() + "/songs")
        file.deleteRecursively()
        it.onComplete()
      } catch (e: Exception) {
        Log.d("error", ":" + e)
        it.onError(e)
      }
    }
        .subscribeOn(Schedulers.newThread())
        .observeOn(Schedulers.newThread())
  }

  private fun stopAllServices(context: Context) {
    TMKClipsDownloadService.stopService(context)
    BBGClipsDownloadService.stopService(context)
    ASNClipsDownloadService.stopService(context)
  }
}
