// Stand-in for the Facebook SDK's AccessToken: the current token of the signed-in user.
package com.facebook;

public class AccessToken {
    /**
     * Every token here lasts sixty days from creation; Facebook's tokens carry the expiry their
     * login returned.
     */
    private static final long VALIDITY_MILLIS = 60L * 24 * 60 * 60 * 1000;
    private static AccessToken current;
    private final String userId;
    private final long expires;

    public AccessToken(String userId) {
        this.userId = userId;
        this.expires = System.currentTimeMillis() + VALIDITY_MILLIS;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }
}
