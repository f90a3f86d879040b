/*
 * Builds Firebase Realtime Database references for a score tree laid out as
 * scores/<period>/<game>/<userId>. Every getter starts again from databaseRef(), so nothing is
 * cached in the object and each access builds its path afresh. The period properties such as
 * weeklyTMKRef point at one game's node for one period, and the userId functions add a single
 * child under that node. The Master group follows the same layout, but its per-user functions
 * leave Score out of their names.
 */
package com.dalvivik.gaanapehchana.firebasehelper

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

object FirebaseNodeRef {

	/**
	 * Returns the root of the default database instance, and every path below is built from this
	 * call.
	 */
	fun databaseRef(): DatabaseReference {
		return FirebaseDatabase.getInstance().reference
	}

	//Root reference : scores
	private const val PARENT_NODE = "scores"

	//period nodes
	private const val WEEKLY = "weekly"
	private const val MONTHLY = "monthly"
	/**
	 * Path keys are case sensitive: the period keys are lowercase, while the game keys are
	 * uppercase except Master.
	 */
	private const val LIFE_TIME = "lifetime"

	//game type
	private const val ASN = "ASN"
	private const val BBG = "BBG"
	private const val TMK = "TMK"
	/**
	 * A fourth game node beside ASN, BBG and TMK, though GameType has no matching value.
	 */
	private const val MASTER = "Master"

	/**
	 * Evaluated on every access; for example, rootRef.child(WEEKLY).child(TMK) addresses
	 * scores/weekly/TMK.
	 */
	val rootRef: DatabaseReference
		get() = databaseRef().child(PARENT_NODE)

	///////////////////////////////////////// TMK Start////////////////////////////////////////////////////////////
	val weeklyTMKRef: DatabaseReference
		get() = rootRef.child(WEEKLY).child(TMK)

	val monthlyTMKRef: DatabaseReference
		get() = rootRef.child(MONTHLY).child(TMK)

	val lifetimeTMKRef: DatabaseReference
		get() = rootRef.child(LIFE_TIME).child(TMK)

	/**
	 * userId is used as a path segment exactly as given, so "u1" yields scores/weekly/TMK/u1; the
	 * Firebase client rejects keys containing characters such as '.', '#', '$', '[' or ']'.
	 */
	fun getWeeklyTMKScoreRef(userId: String): DatabaseReference {
		return weeklyTMKRef.child(userId)
	}

	fun getMonthlyTMKScoreRef(userId: String): DatabaseReference {
		return monthlyTMKRef.child(userId)
	}

	fun getLifetimeTMKScoreRef(userId: String): DatabaseReference {
		return lifetimeTMKRef.child(userId)
	}
	///////////////////////////////////////// TMK end////////////////////////////////////////////////////////////

	///////////////////////////////////////// ASN Start////////////////////////////////////////////////////////////
	val weeklyASNRef: DatabaseReference
		get() = rootRef.child(WEEKLY).child(ASN)

	val monthlyASNRef: DatabaseReference
		get() = rootRef.child(MONTHLY).child(ASN)

	val lifetimeASNRef: DatabaseReference
		get() = rootRef.child(LIFE_TIME).child(ASN)

	fun getWeeklyASNScoreRef(userId: String): DatabaseReference {
		return weeklyASNRef.child(userId)
	}

	fun getMonthlyASNScoreRef(userId: String): DatabaseReference {
		return monthlyASNRef.child(userId)
	}

	fun getLifetimeASNScoreRef(userId: String): DatabaseReference {
		return lifetimeASNRef.child(userId)
	}

	///////////////////////////////////////// ASN end////////////////////////////////////////////////////////////

	///////////////////////////////////////// BBG Start////////////////////////////////////////////////////////////
	val weeklyBBGRef: DatabaseReference
		get() = rootRef.child(WEEKLY).child(BBG)

	val monthlyBBGRef: DatabaseReference
		get() = rootRef.child(MONTHLY).child(BBG)

	val lifetimeBBGRef: DatabaseReference
		get() = rootRef.child(LIFE_TIME).child(BBG)

	fun getWeeklyBBGScoreRef(userId: String): DatabaseReference {
		return weeklyBBGRef.child(userId)
	}

	fun getMonthlyBBGScoreRef(userId: String): DatabaseReference {
		return monthlyBBGRef.child(userId)
	}

	fun getLifetimeBBGScoreRef(userId: String): DatabaseReference {
		return lifetimeBBGRef.child(userId)
	}
	///////////////////////////////////////// BBG end////////////////////////////////////////////////////////////

	///////////////////////////////////////// Master Start////////////////////////////////////////////////////////////
	val weeklyMasterRef: DatabaseReference
		get() = rootRef.child(WEEKLY).child(MASTER)

	val monthlyMasterRef: DatabaseReference
		get() = rootRef.child(MONTHLY).child(MASTER)

	val lifetimeMasterRef: DatabaseReference
		get() = rootRef.child(LIFE_TIME).child(MASTER)

	/**
	 * Unlike the other groups, these names omit Score, but the path is built the same way, ending
	 * in scores/<period>/Master/<userId>.
	 */
	fun getWeeklyMasterRef(userId: String): DatabaseReference {
		return weeklyMasterRef.child(userId)
	}

	fun getMonthlyMasterRef(userId: String): DatabaseReference {
		return monthlyMasterRef.child(userId)
	}

	fun getLifetimeMasterRef(userId: String): DatabaseReference {
		return lifetimeMasterRef.child(userId)
	}
	///////////////////////////////////////// Master end////////////////////////////////////////////////////////////
}
