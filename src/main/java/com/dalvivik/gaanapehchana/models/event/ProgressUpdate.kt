/*
 * Holds a progress value whose setter returns the same instance for chaining.
 */
package com.dalvivik.gaanapehchana.models.event

class ProgressUpdate(var progress: Int = 0) {
    fun setProgress(progress: Int): ProgressUpdate {
        this.progress = progress
        return this
    }
}
