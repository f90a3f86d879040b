/*
 * Wraps one nullable category id, and instances compare by value.
 */
package com.dalvivik.gaanapehchana.models.event

data class UpdateAdapter(val categoryId: String?)
