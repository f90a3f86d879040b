/*
 * Declares six loading states, covering progress display, errors and data.
 */
package com.dalvivik.gaanapehchana.enums

enum class LoadingStatus {SHOW_PROGRESS, HIDE_PROGRESS, ERROR, DATA, PROGRESS, HALF_PROGRESS}
