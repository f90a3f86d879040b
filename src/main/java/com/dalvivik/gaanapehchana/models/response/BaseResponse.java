/*
 * Shared error code and message, read by Gson from the keys "error" and "message".
 */
package com.dalvivik.gaanapehchana.models.response;

public class BaseResponse {

    public int error;
    public String message;
}
