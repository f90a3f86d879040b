/*
 * Holds three score totals, seven-day, monthly and lifetime, each a Long.
 */
package com.dalvivik.gaanapehchana.models.response

data class Score(val sevendays: Long, val monthly: Long, val lifetime: Long)
