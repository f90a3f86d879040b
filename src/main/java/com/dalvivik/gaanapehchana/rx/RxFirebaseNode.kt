/*
 * Wraps one-time reads of nine per-user score nodes in the Firebase Realtime Database as RxJava
 * Singles, one for each pairing of a period (weekly, monthly, lifetime) with TMK, BBG or ASN. Each
 * function builds a Single whose subscribe block creates a ValueEventListener and attaches it with
 * addListenerForSingleValueEvent to the reference returned by the FirebaseNodeRef function of the
 * same name. The listener maps the snapshot to GameInfo, falls back to a default-constructed
 * GameInfo when nothing maps, and emits the result through onSuccess. The functions share no
 * state, so each subscription issues its own independent read.
 */
package com.dalvivik.gaanapehchana.rx

import com.dalvivik.gaanapehchana.firebasehelper.FirebaseNodeRef
import com.dalvivik.gaanapehchana.firebasehelper.model.GameInfo
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import io.reactivex.Single

/**
 * A stateless singleton, so these functions can be called from anywhere without setup or teardown.
 */
object RxFirebaseNode {

    /**
     * Single.create defers the work, so no database read happens until something subscribes, and
     * subscribing twice performs two reads.
     */
    fun getWeeklyTMKScoreRef(userId: String): Single<GameInfo> {
        return Single.create { emitter ->
            val valueEventListener = object : ValueEventListener {

                override fun onDataChange(dataSnapshot: DataSnapshot?) {

                    // The safe call covers a null snapshot, and getValue yields null when the node
                    // holds no value, so both cases reach the fallback below.
                    var gameInfo = dataSnapshot?.getValue(GameInfo::class.java)

                    if (gameInfo == null) {
                        // For example, a user who has never scored in the weekly TMK period has no
                        // node there, so subscribers receive GameInfo() defaults instead of an
                        // error and can handle new and existing users the same way.
                        gameInfo = GameInfo()
                    }

                    // Calling onSuccess ends the Single with this value.
                    emitter.onSuccess(gameInfo)
                }

                override fun onCancelled(error: DatabaseError?) {

                }
            }
            // The listener is attached only after it is fully built, and a single-value listener
            // is removed by Firebase after its first event, so onDataChange runs at most once per
            // subscription.
            FirebaseNodeRef.getWeeklyTMKScoreRef(userId).addListenerForSingleValueEvent(valueEventListener)
        }
    }

    /**
     * Same pattern as the weekly TMK read, but pointed at the weekly BBG node.
     */
    fun getWeeklyBBGScoreRef(userId: String): Single<GameInfo> {
        return Single.create { emitter ->
            val valueEventListener = object : ValueEventListener {

                override fun onDataChange(dataSnapshot: DataSnapshot?) {

                    var gameInfo = dataSnapshot?.getValue(GameInfo::class.java)

                    if (gameInfo == null) {
                        gameInfo = GameInfo()
                    }

                    emitter.onSuccess(gameInfo)
                }

                override fun onCancelled(error: DatabaseError?) {

                }
            }
            FirebaseNodeRef.getWeeklyBBGScoreRef(userId).addListenerForSingleValueEvent(valueEventListener)
        }
    }

    /**
     * Completes the weekly trio with the ASN node.
     */
    fun getWeeklyASNScoreRef(userId: String): Single<GameInfo> {
        return Single.create { emitter ->
            val valueEventListener = object : ValueEventListener {

                override fun onDataChange(dataSnapshot: DataSnapshot?) {

                    var gameInfo = dataSnapshot?.getValue(GameInfo::class.java)

                    if (gameInfo == null) {
                        gameInfo = GameInfo()
                    }

                    emitter.onSuccess(gameInfo)
                }

                override fun onCancelled(error: DatabaseError?) {

                }
            }
            FirebaseNodeRef.getWeeklyASNScoreRef(userId).addListenerForSingleValueEvent(valueEventListener)
        }
    }

    /**
     * Monthly counterpart of the TMK read; only the reference passed to the listener differs.
     */
    fun getMonthlyTMKScoreRef(userId: String): Single<GameInfo> {
        return Single.create { emitter ->
            val valueEventListener = object : ValueEventListener {

                override fun onDataChange(dataSnapshot: DataSnapshot?) {

                    var gameInfo = dataSnapshot?.getValue(GameInfo::class.java)

                    if (gameInfo == null) {
                        gameInfo = GameInfo()
                    }

                    emitter.onSuccess(gameInfo)
                }

                override fun onCancelled(error: DatabaseError?) {

                }
            }
            FirebaseNodeRef.getMonthlyTMKScoreRef(userId).addListenerForSingleValueEvent(valueEventListener)
        }
    }

    /**
     * Monthly BBG read, with the same default-on-empty rule.
     */
    fun getMonthlyBBGScoreRef(userId: String): Single<GameInfo> {
        return Single.create { emitter ->
            val valueEventListener = object : ValueEventListener {

                override fun onDataChange(dataSnapshot: DataSnapshot?) {

                    var gameInfo = dataSnapshot?.getValue(GameInfo::class.java)

                    if (gameInfo == null) {
                        gameInfo = GameInfo()
                    }

                    emitter.onSuccess(gameInfo)
                }

                override fun onCancelled(error: DatabaseError?) {

                }
            }
            FirebaseNodeRef.getMonthlyBBGScoreRef(userId).addListenerForSingleValueEvent(valueEventListener)
        }
    }

    /**
     * Monthly ASN read.
     */
    fun getMonthlyASNScoreRef(userId: String): Single<GameInfo> {
        return Single.create { emitter ->
            val valueEventListener = object : ValueEventListener {

                override fun onDataChange(dataSnapshot: DataSnapshot?) {

                    var gameInfo = dataSnapshot?.getValue(GameInfo::class.java)

                    if (gameInfo == null) {
                        gameInfo = GameInfo()
                    }

                    emitter.onSuccess(gameInfo)
                }

                override fun onCancelled(error: DatabaseError?) {

                }
            }
            FirebaseNodeRef.getMonthlyASNScoreRef(userId).addListenerForSingleValueEvent(valueEventListener)
        }
    }

    /**
     * Lifetime TMK read.
     */
    fun getLifetimeTMKScoreRef(userId: String): Single<GameInfo> {
        return Single.create { emitter ->
            val valueEventListener = object : ValueEventListener {

                override fun onDataChange(dataSnapshot: DataSnapshot?) {

                    var gameInfo = dataSnapshot?.getValue(GameInfo::class.java)

                    if (gameInfo == null) {
                        gameInfo = GameInfo()
                    }

                    emitter.onSuccess(gameInfo)
                }

                override fun onCancelled(error: DatabaseError?) {

                }
            }
            FirebaseNodeRef.getLifetimeTMKScoreRef(userId).addListenerForSingleValueEvent(valueEventListener)
        }
    }

    /**
     * Lifetime BBG read.
     */
    fun getLifetimeBBGScoreRef(userId: String): Single<GameInfo> {
        return Single.create { emitter ->
            val valueEventListener = object : ValueEventListener {

                override fun onDataChange(dataSnapshot: DataSnapshot?) {

                    var gameInfo = dataSnapshot?.getValue(GameInfo::class.java)

                    if (gameInfo == null) {
                        gameInfo = GameInfo()
                    }
                    // As in every variant, the value emitted here is never null because of the
                    // fallback just above.
                    emitter.onSuccess(gameInfo)
                }

                override fun onCancelled(error: DatabaseError?) {

                }
            }
            FirebaseNodeRef.getLifetimeBBGScoreRef(userId).addListenerForSingleValueEvent(valueEventListener)
        }
    }

    /**
     * Lifetime ASN read, the last of the nine variants.
     */
    fun getLifetimeASNScoreRef(userId: String): Single<GameInfo> {
        return Single.create { emitter ->
            val valueEventListener = object : ValueEventListener {

                override fun onDataChange(dataSnapshot: DataSnapshot?) {

                    var gameInfo = dataSnapshot?.getValue(GameInfo::class.java)

                    if (gameInfo == null) {
                        gameInfo = GameInfo()
                    }

                    emitter.onSuccess(gameInfo)
                }

                override fun onCancelled(error: DatabaseError?) {

                }
            }
            // Because the reference comes from FirebaseNodeRef.getLifetimeASNScoreRef, changing
            // the database layout for this node only requires editing that helper, not this
            // wrapper.
            FirebaseNodeRef.getLifetimeASNScoreRef(userId).addListenerForSingleValueEvent(valueEventListener)
        }
    }
}
