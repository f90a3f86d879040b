package com.dalvivik.gaanapehchana.rx

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Shared holder for subscriptions; clear() disposes them all and keeps the holder usable.
 */
object RxDisposable {
    private val disposables = CompositeDisposable()

    fun add(disposable: Disposable) {
        disposables.add(disposable)
    }

    fun clear() {
        disposables.clear()
    }
}
