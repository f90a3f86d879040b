/*
 * Carries a paged list's last page number in the field last_page.
 */
package com.dalvivik.gaanapehchana.models.response

data class Pagination(val last_page: Int)
