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

    public static void clearPreferences(Context e) {
        getEditor(e).clear().apply();
    }

    public static void saveUser(Context e, User user) {
        // apply() writes asynchronously, but later reads through this process's preferences
        // already see the value.
        getEditor(e).putString(USER, getGson().toJson(user)).apply();
    }

    public static User getUser(Context e) {
        // Returns null when nothing was saved or after clearPreferences.
        String strUser = getPreferences(e).getString(USER, "");
        if (TextUtils.isEmpty(strUser)) return null;
        return getGson().fromJson(strUser, User.class);
    }

    /**
     * Setter that shares its name with the getter below.
     */
    public static void isDeviceTokenSend(Context e, boolean isSend) {
        getEditor(e).putBoolean(DEVICE_TOKEN, isSend).apply();
    }

    public static boolean isDeviceTokenSend(Context e) {
        return getPreferences(e).getBoolean(DEVICE_TOKEN, false);
    }

    public static void saveToken(Context e, String token) {
        // A null or empty token is ignored, so an existing stored token is kept.
        if (TextUtils.isEmpty(token)) return;
        getEditor(e).putString(TOKEN, token).apply();
    }

    public static String getToken(Context e) {
        return getPreferences(e).getString(TOKEN, null);
    }
}
