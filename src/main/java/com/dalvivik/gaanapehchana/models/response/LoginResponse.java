package com.dalvivik.gaanapehchana.models.response;

import com.dalvivik.gaanapehchana.models.User;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of login and register: the session token and the signed-in user.
 */
public class LoginResponse extends BaseResponse {

    @SerializedName("data")
    public Data data;

    public static class Data {
        @SerializedName("token")
        public String token;

        /**
         * Its "decades" and "difficulty_levels" are read without null checks after sign-in.
         */
        @SerializedName("user")
        public User user;
    }
}
