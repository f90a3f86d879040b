package com.dalvivik.gaanapehchana.utility

import com.dalvivik.gaanapehchana.models.response.ErrorResponse
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.IOException
import retrofit2.HttpException

/**
 * Utility class to parse error messages.
 */
object ErrorUtils {

    /**
     * Parses the error body
     *
     * @param throwable The [Throwable] received on failure
     * @return [ErrorResponse] containing the error message, or null if it can't be parsed.
     */
    fun parseErrorResponse(throwable: Throwable): ErrorResponse? {
        if (throwable is HttpException) {
            val responseBody = throwable.response()
            // Non-HTTP failures, such as network errors, and responses without an error body yield
            // null.
            if (responseBody != null && responseBody.errorBody() != null) {
                try {
                    // string() consumes the error body, so it can be read only once. Malformed
                    // JSON and read failures are logged and fall through to null.
                    return Gson().fromJson<ErrorResponse>(responseBody.errorBody()!!.string(), ErrorResponse::class.java)
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }
        return null
    }
}
