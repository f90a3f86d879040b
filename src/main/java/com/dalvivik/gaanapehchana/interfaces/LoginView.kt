/*
 * Adds to BaseView a required LoginResponse callback and an optional no-op hook that receives a
 * RegisterRequest.
 */
package com.dalvivik.gaanapehchana.interfaces

import com.dalvivik.gaanapehchana.models.request.RegisterRequest
import com.dalvivik.gaanapehchana.models.response.LoginResponse

interface LoginView : BaseView {

    fun onResponse(loginResponse: LoginResponse)

    fun onEmailMissing(request: RegisterRequest) {

    }

}
