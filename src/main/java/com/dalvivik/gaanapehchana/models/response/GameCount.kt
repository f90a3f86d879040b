/*
 * Holds three Long counts for seven-day, monthly and lifetime spans.
 */
package com.dalvivik.gaanapehchana.models.response

data class GameCount(
    val sevendays: Long,
    val monthly: Long,
    val lifetime: Long
)
