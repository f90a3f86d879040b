/*
 * Keeps a static replay subject and builds a Completable that opens the default Realm and runs a
 * transaction whose body only signals completion. Any exception from Realm is logged rather than
 * passed to the subscriber.
 */
package com.dalvivik.gaanapehchana.rx;

import android.util.Log;

import com.dalvivik.gaanapehchana.models.RxTMKData;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.ReplaySubject;
import io.realm.Realm;

public class RxEvent {

    /**
     * Static and never assigned here; a ReplaySubject replays earlier items to each new
     * subscriber.
     */
    public static ReplaySubject<RxTMKData> source;

    public static Completable updateOnLocalDB(int score, final String gameId) {
        return Completable.create(e -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                realm.executeTransaction(transactionRealm -> e.onComplete());

            } catch (Exception x) {
                Log.d("error", "OnRealmError:" + x);
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.newThread());

    }

}
