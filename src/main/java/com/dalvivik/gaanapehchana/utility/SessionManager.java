/*
 * Stores session data in one private SharedPreferences file. This covers the user object
 * serialized to JSON with Gson, the auth token, and a flag saying whether the device token was
 * sent. Each accessor reopens the preferences from the given Context. Writes use apply(), so they
 * return before reaching disk, while later reads in the same process already see the new values.
 */
package com.dalvivik.gaanapehchana.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dalvivik.gaanapehchana.models.User;
import com.google.gson.Gson;

public class SessionManager {
    private SessionManager() {
    }

    private static final String prefName = "dalvivik";
    private static final String USER = "userInfo";
    private static final String DEVICE_TOKEN = "device_token";
    private static final String TOKEN = "token";
    /**
     * Created on first use and then reused by every call.
     */
    private static Gson gson = null;

    private static Gson getGson() {
        if (gson == null)
            gson = new Gson();
        return gson;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    public static void clearPreferences(Context context) {
        // Removes every key, including the user, the token and the device-token flag.
        getEditor(context).clear().apply();
    }

    public static void saveUser(Context context, User user) {
        getEditor(context).putString(USER, getGson().toJson(user)).apply();
    }

    public static User getUser(Context context) {
        String strUser = getPreferences(context).getString(USER, "");
        // Returns null when no user was saved or after clearPreferences.
        if (TextUtils.isEmpty(strUser)) return null;
        return getGson().fromJson(strUser, User.class);
    }

    /**
     * A setter overload that shares the getter's name and records whether the device token has
     * been sent.
     */
    public static void isDeviceTokenSend(Context context, boolean isSend) {
        getEditor(context).putBoolean(DEVICE_TOKEN, isSend).apply();
    }

    public static boolean isDeviceTokenSend(Context context) {
        // Returns false until the setter stores true.
        return getPreferences(context).getBoolean(DEVICE_TOKEN, false);
    }

    public static void saveToken(Context context, String token) {
        // A null or empty token is ignored, so the previously stored token stays in place.
        if (TextUtils.isEmpty(token)) return;
        getEditor(context).putString(TOKEN, token).apply();
    }

    public static String getToken(Context context) {
        // Returns null when no token is stored.
        return getPreferences(context).getString(TOKEN, null);
    }
}
