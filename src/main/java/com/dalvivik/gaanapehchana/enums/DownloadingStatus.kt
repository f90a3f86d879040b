/*
 * Declares four download states: INIT, STARTING, DONE and ERROR.
 */
package com.dalvivik.gaanapehchana.enums

enum class DownloadingStatus {INIT, STARTING, DONE, ERROR}
