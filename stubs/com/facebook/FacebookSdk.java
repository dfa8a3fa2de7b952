// Stand-in for the Facebook SDK's FacebookSdk: stands for an SDK that started with the app.
package com.facebook;

public class FacebookSdk {
    public static boolean isInitialized() {
        return true;
    }
}
