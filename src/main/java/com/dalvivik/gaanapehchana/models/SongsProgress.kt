/*
 * Pairs a playback position with the total duration, both as Long values.
 */
package com.dalvivik.gaanapehchana.models

data class SongsProgress(val progress: Long,
                         val duration: Long)
