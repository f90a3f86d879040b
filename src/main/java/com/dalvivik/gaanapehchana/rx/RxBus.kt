/*
 * Passes app events from publishers to listeners through three Rx subjects, each with its own
 * replay rule. Each listener receives only the events that are instances of the class it asks for.
 */
package com.dalvivik.gaanapehchana.rx

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.ReplaySubject

object RxBus {
  /**
   * A listener sees only the events sent after it subscribes.
   */
  private val processSubject = PublishSubject.create<Any>()
  /**
   * A new listener first receives the latest clips response, then every later one.
   */
  private val responseSubject = BehaviorSubject.create<Any>()
  /**
   * A new listener receives every status sent so far.
   */
  private var downloadingSubject = ReplaySubject.create<Any>()

  /**
   * Observables returned before this call stay bound to the old subject and get no later statuses.
   */
  fun updateDownloadingSubject() {
    downloadingSubject = ReplaySubject.create()
  }

  fun publish(event: Any) {
    processSubject.onNext(event)
  }

  fun publishClipsResponse(event: Any) {
    responseSubject.onNext(event)
  }

  fun publishDownloadingStatus(event: Any) {
    downloadingSubject.onNext(event)
  }

  fun <T> listen(eventType: Class<T>): Observable<T> {
    return processSubject.ofType(eventType)
  }

  fun <T> listenClipsResponse(eventType: Class<T>): Observable<T> {
    return responseSubject.ofType(eventType)
  }

  fun <T> listenDownloadingStatus(eventType: Class<T>): Observable<T> {
    return downloadingSubject.ofType(eventType)
  }

}
