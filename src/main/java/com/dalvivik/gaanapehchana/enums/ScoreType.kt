/*
 * Declares three score periods, named like FirebaseNodeRef's weekly, monthly and lifetime nodes.
 */
package com.dalvivik.gaanapehchana.enums

enum class ScoreType {WEEKLY, MONTHLY, LIFE_TIME}
