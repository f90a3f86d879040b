/*
 * Pairs a clip index with its download status in one mutable event object.
 */
package com.dalvivik.gaanapehchana.models.event

import com.dalvivik.gaanapehchana.enums.DownloadingStatus

class ClipsEvent(var index: Int, var status: DownloadingStatus)
