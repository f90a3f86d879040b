/*
 * Pairs one Pagination value with a non-null list of Channel entries.
 */
package com.dalvivik.gaanapehchana.models.response

data class ChannelsResponse(
    val pagination: Pagination,
    val data: List<Channel>
)
