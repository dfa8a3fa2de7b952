// Stand-in for Google Sign-In: the sign-in screen's answer is the Intent it returns; an account id in it
// (EXTRA_ACCOUNT_ID) signs that account in, a status code (EXTRA_STATUS_CODE) means sign-in failed with it,
// neither means the user cancelled (status 12501).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
    public static final String EXTRA_ACCOUNT_ID = "accountId";
    public static final String EXTRA_STATUS_CODE = "statusCode";
    private static GoogleSignInAccount lastSignedIn;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedIn;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data != null && data.hasExtra(EXTRA_STATUS_CODE)) {
            return new Task<>(null, new ApiException(data.getIntExtra(EXTRA_STATUS_CODE, 0), "Sign in failed"));
        }
        String id = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_ID);
        if (id == null) {
            return new Task<>(null, new ApiException(12501, "Sign in cancelled"));
        }
        lastSignedIn = new GoogleSignInAccount(id);
        return new Task<>(lastSignedIn, null);
    }
}
