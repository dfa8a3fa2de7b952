// Stand-in for the Facebook SDK's CallbackManager: hands the login screen's answer to the registered callback.
// An answer with a user id (LoginManager.EXTRA_USER_ID) signs in, one with an error (EXTRA_ERROR) fails, none cancels.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {
    private FacebookCallback<LoginResult> callback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void registerCallback(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE || callback == null) {
            return false;
        }
        String userId = data == null ? null : data.getStringExtra(LoginManager.EXTRA_USER_ID);
        String error = data == null ? null : data.getStringExtra(LoginManager.EXTRA_ERROR);
        if (userId != null) {
            AccessToken.setCurrentAccessToken(new AccessToken(userId));
            callback.onSuccess(new LoginResult());
        } else if (error != null) {
            callback.onError(new FacebookException(error));
        } else {
            callback.onCancel();
        }
        return true;
    }
}
