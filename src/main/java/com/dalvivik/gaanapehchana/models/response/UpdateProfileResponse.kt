/*
 * Wraps the User returned by a profile update response.
 */
package com.dalvivik.gaanapehchana.models.response

import com.dalvivik.gaanapehchana.models.User

data class UpdateProfileResponse(
    var user: User
)
