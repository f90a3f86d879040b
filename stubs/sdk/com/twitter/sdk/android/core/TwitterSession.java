// Stand-in for Twitter Kit's TwitterSession (never issued: Twitter sign-in is not available here).
package com.twitter.sdk.android.core;

public class TwitterSession {

    private final long id;
    private final String userName;

    public TwitterSession(long id, String userName) {
        this.id = id;
        this.userName = userName;
    }

    public long getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }
}
