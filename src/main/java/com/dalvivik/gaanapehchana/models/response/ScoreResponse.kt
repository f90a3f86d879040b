/*
 * Pairs an error flag with a Score and GameCount, and message defaults to empty.
 */
package com.dalvivik.gaanapehchana.models.response

data class ScoreResponse(val error: Boolean, val score: Score, val count: GameCount, var message: String = "")
